/*
 * Turns the per-tier collection unlock text from a Hypixel profile response into Reward entries
 * that carry NEU item ids, and looks up a crafting or Dwarven Forge recipe for an item. remember
 * stores the raw lines, and prepare builds an Index from the NEU repo on a background thread.
 * rewards parses the stored lines through parse and idForName, which use that index. When no lines
 * are stored for a collection, rewards reads rewards straight from the index, keyed by collection
 * name and tier. The caches PARSED and RECIPES are cleared whenever a new index is published, so
 * their entries always match the current repo data.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUCraftingRecipe;
import io.github.moulberry.repo.data.NEUForgeRecipe;
import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.NEURecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Collection tier reward data. The Hypixel collections response carries each tier's
 * {@code unlocks} as display text, but not which item an unlock points at -- so those
 * lines are recorded here and parsed into NEU item ids on demand.
 *
 * An index built from NEU crafttext is the fallback for collections whose unlock
 * lines are not known.
 */
public final class CollectionRewards {

    // recipe-bearing unlock lines
    private static final Pattern MINION = Pattern.compile("^(.+) Minion Recipes?$");
    /**
     * The lazy group stops at the first " Recipe" suffix; parse tries MINION first because a line
     * like "Cobblestone Minion Recipes" matches both patterns.
     */
    private static final Pattern RECIPE = Pattern.compile("^(.+?) Recipes?$");
    private static final Pattern PET = Pattern.compile("^\\[Lvl 1] (.+)$");
    private static final Pattern BOOK = Pattern.compile("^Enchanted Book \\((.+) ([IVXL]+)\\)$");
    /**
     * Example: "Requires Cobblestone VII & Mining 5" gives group 1 "Cobblestone", group 2 "VII"
     * and group 3 "& Mining 5"; group 3 is null when there is no ampersand tail.
     */
    private static final Pattern REQUIRES = Pattern.compile(
            "^Requires:?\\s+(.+?)\\s+([IVXL]+)\\s*(&.*)?$"
    );

    /**
     * Ingredient id that marks an unused grid slot; readRecipe skips inputs with this id.
     */
    private static final String EMPTY = "NEU_SENTINEL_EMPTY";

    /** item id -> per-tier unlock lines as Hypixel worded them. */
    private static volatile Map<String, List<List<String>>> unlocks = Map.of();

    /**
     * Null until the first successful build; readers copy it to a local first so that one method
     * call sees a single index even if a rebuild swaps it.
     */
    private static volatile @Nullable Index index;
    /**
     * Starts at -1 so the first prepare call after the repo loads always builds.
     */
    private static volatile int indexGeneration = -1;
    /**
     * Guards against two concurrent builds; a second prepare call returns while one is running.
     */
    private static final AtomicBoolean BUILDING = new AtomicBoolean();

    /** parsed unlock lines, shared across all tooltips. */
    private static final Map<String, Reward> PARSED = new ConcurrentHashMap<>();
    /** per output item; empty means no recipe was found. */
    private static final Map<String, Optional<Recipe>> RECIPES = new ConcurrentHashMap<>();

    /**
     * byName maps a cleaned, lowercased display name to every id with that name, in repo iteration
     * order; byRequirement maps "collection name lowercased|tier" to the rewards whose crafttext
     * names that requirement.
     */
    private record Index(
            Map<String, List<String>> byName,
            Map<String, List<Reward>> byRequirement
    ) {
    }

    private CollectionRewards() {
    }

    /** Stores per-tier unlock lines from the Hypixel collection response. */
    public static void remember(JsonObject profile) {
        // The result is built in a local map and published only at the end, so a response that
        // throws halfway, or has no collections object, leaves the previous data in place.
        Map<String, List<List<String>>> map = new HashMap<>();
        try {
            if (!(profile.get("collections") instanceof JsonObject collections)) return;
            for (Map.Entry<String, JsonElement> col : collections.entrySet()) {
                if (!(col.getValue() instanceof JsonObject data)) continue;
                if (!(data.get("items") instanceof JsonObject items)) continue;
                for (Map.Entry<String, JsonElement> itemEntry : items.entrySet()) {
                    if (!(itemEntry.getValue() instanceof JsonObject item)) continue;
                    if (!(item.get("tiers") instanceof JsonArray tiers)) continue;
                    List<List<String>> perTier = new ArrayList<>();
                    for (JsonElement tierEl : tiers) {
                        List<String> lines = new ArrayList<>();
                        // A tier without unlocks still adds an empty list, which keeps list
                        // position equal to tier minus one.
                        if (tierEl instanceof JsonObject tier
                                && tier.get("unlocks") instanceof JsonArray unlocks) {
                            for (JsonElement line : unlocks) {
                                if (line.isJsonPrimitive()) lines.add(line.getAsString());
                            }
                        }
                        perTier.add(List.copyOf(lines));
                    }
                    // Uppercased keys match the lookups in fromHypixel and rewards, which
                    // uppercase entry.id the same way.
                    map.put(itemEntry.getKey().toUpperCase(Locale.ROOT), List.copyOf(perTier));
                }
            }
        } catch (Exception ignored) {
            // best effort
            return;
        }
        unlocks = Map.copyOf(map);
    }

    /** Whether API unlock text is available for this collection. */
    static boolean fromHypixel(CollectionsData.Entry entry) {
        return unlocks.containsKey(entry.id.toUpperCase(Locale.ROOT));
    }

    /** Schedules the off-thread index build after the repo reloads. */
    static void prepare() {
        int generation = NeuRepoManager.generation();
        // Nothing to do when this repo generation is already indexed or the repo is not loaded
        // yet.
        if (generation == indexGeneration || !NeuRepoManager.isLoaded()) return;
        if (!BUILDING.compareAndSet(false, true)) return;
        CompletableFuture.runAsync(() -> {
            try {
                index = buildIndex();
                // Cached parses and recipes were resolved against the old index, so they are
                // dropped after the new one is set.
                PARSED.clear();
                RECIPES.clear();
            } catch (Exception ignored) {
                // keep the previous index
            } finally {
                // Runs in finally, so a failed build still marks this generation as done; the next
                // try waits for the repo generation to change.
                indexGeneration = generation;
                BUILDING.set(false);
            }
        });
    }

    /** Whether rewards can be resolved at all (api unlocks or a built index). */
    static boolean ready() {
        return index != null || !unlocks.isEmpty();
    }

    private static Index buildIndex() {
        Map<String, List<String>> byName = new HashMap<>();
        Map<String, List<Reward>> byRequirement = new HashMap<>();
        NeuRepoManager.forEachItem(item -> {
            String id = item.getSkyblockItemId();
            if (id == null) return;
            // Names are cleaned and lowercased so they match idForName lookups; items that share a
            // name collect under one key.
            String name = clean(item.getDisplayName() == null ? "" : item.getDisplayName()).toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) byName.computeIfAbsent(name, key -> new ArrayList<>()).add(id);
            String crafttext = item.getCrafttext();
            if (crafttext == null || crafttext.isBlank()) return;
            Matcher m = REQUIRES.matcher(clean(crafttext));
            if (!m.matches()) return;
            int tier = roman(m.group(2));
            if (tier <= 0) return;
            // substring(1) drops the leading ampersand, so "& Mining 5" becomes "Also needs Mining
            // 5".
            String extra = m.group(3) == null ? "" : "Also needs " + m.group(3).substring(1).trim();
            String name2 = clean(item.getDisplayName() == null ? id : item.getDisplayName())
                    .replace("[Lvl {LVL}] ", "");
            // Ids such as COBBLESTONE_GENERATOR_1 count as minions; "Cobblestone Minion I" becomes
            // "Cobblestone Minion Recipes", and a pet named "[Lvl {LVL}] Rock" becomes "Rock Pet".
            Kind kind = id.matches(".+_GENERATOR_\\d+") ? Kind.MINION : Kind.ITEM;
            String text = name2;
            if (kind == Kind.MINION) {
                text = name2.replaceAll(" [IVXL]+$", "") + " Recipes";
            } else if (item.getDisplayName() != null && item.getDisplayName().contains("{LVL}")) {
                text = name2 + " Pet";
            }
            // The key uses the collection name from the crafttext, which rewards later matches
            // against the lowercased entry.name.
            byRequirement.computeIfAbsent(m.group(1).toLowerCase(Locale.ROOT) + "|" + tier, key -> new ArrayList<>())
                    .add(new Reward(text, kind, id, extra));
        });
        return new Index(byName, byRequirement);
    }

    /** Resolves rewards for a tier (may be empty until the indexer finishes). */
    static List<Reward> rewards(CollectionsData.Entry entry, int tier) {
        List<List<String>> apiTiers = unlocks.get(entry.id.toUpperCase(Locale.ROOT));
        // Tiers are 1-based; a tier outside the stored list falls through to the index lookup
        // below.
        if (apiTiers != null && tier >= 1 && tier <= apiTiers.size()) {
            List<Reward> out = new ArrayList<>();
            for (String line : apiTiers.get(tier - 1)) {
                // parses are cached only once the index exists, since ids resolved before may be missing
                Reward reward = PARSED.get(line);
                if (reward == null) {
                    reward = parse(line);
                    if (index != null) PARSED.put(line, reward);
                }
                out.add(reward);
            }
            return out;
        }
        Index current = index;
        if (current == null) return List.of();
        String name = entry.name.toLowerCase(Locale.ROOT);
        List<Reward> rewards = current.byRequirement().get(name + "|" + tier);
        // Without an entry for this name and tier the result is empty, which is also what a
        // collection with no indexed requirements shows.
        return rewards == null ? List.of() : rewards;
    }

    private static Reward parse(String line) {
        String text = clean(line);
        // a line without a resolvable id is still shown, just without an item
        if (text.endsWith("SkyBlock XP")) return new Reward(text, Kind.XP, null, "");
        if (text.startsWith("+")) return new Reward(text, Kind.STAT, null, "");
        Matcher minion = MINION.matcher(text);
        // Minion lines resolve to the first-tier item, so "Cobblestone Minion Recipes" looks up
        // "Cobblestone Minion I".
        if (minion.matches()) return new Reward(text, Kind.MINION, idForName(minion.group(1) + " Minion I"), "");
        Matcher recipe = RECIPE.matcher(text);
        if (recipe.matches()) {
            String content = recipe.group(1);
            String note = "";
            // "Mithril Pickaxe Dwarven Forge Recipe" becomes content "Mithril Pickaxe" with the
            // note "Dwarven Forge".
            if (content.endsWith(" Dwarven Forge")) {
                content = content.substring(0, content.length() - " Dwarven Forge".length());
                note = "Dwarven Forge";
            }
            Matcher pet = PET.matcher(content);
            if (pet.matches()) {
                // "[Lvl 1] Rock Pet" becomes ROCK;0, kept only when the repo has that id.
                String id = idPart(pet.group(1).replaceAll(" Pet$", "")) + ";0";
                return new Reward(text, Kind.ITEM, exists(id) ? id : null, note);
            }
            Matcher book = BOOK.matcher(content);
            if (book.matches()) {
                int level = roman(book.group(2));
                String base = idPart(book.group(1));
                // "Enchanted Book (Telekinesis I)" tries TELEKINESIS;1 and then
                // ULTIMATE_TELEKINESIS;1; a numeral worth zero skips both.
                for (String id : new String[]{base + ";" + level, "ULTIMATE_" + base + ";" + level}) {
                    if (level > 0 && exists(id)) return new Reward(text, Kind.ITEM, id, note);
                }
                return new Reward(text, Kind.ITEM, null, note);
            }
            return new Reward(text, Kind.ITEM, idForName(content), note);
        }
        return new Reward(text, Kind.OTHER, null, "");
    }

    /** when several ids share a name, prefer one that has a recipe. */
    private static @Nullable String idForName(String name) {
        Index current = index;
        List<String> ids = current == null ? null : current.byName().get(name.toLowerCase(Locale.ROOT));
        // A single match is returned directly; with several, the first one that has a recipe wins,
        // and this call also fills the RECIPES cache for each candidate.
        if (ids != null && ids.size() == 1) return ids.getFirst();
        if (ids != null && !ids.isEmpty()) {
            List<String> craftable = ids.stream().filter(id -> recipe(id) != null).toList();
            return craftable.isEmpty() ? ids.getFirst() : craftable.getFirst();
        }
        // Used when the index is absent or has no entry for the name.
        String id = SkyblockItemIndex.idOf(name);
        // repo keys are dashed ("ENCHANTED_BOOK-7"), idOf returns colon-form ("ENCHANTED_BOOK:7")
        return id == null ? null : id.replace(':', '-');
    }

    /** Whether the NEU repo knows this item id. */
    private static boolean exists(String id) {
        return NeuRepoManager.getItemByNeuId(id) != null;
    }

    /**
     * crafting grid recipe, else dwarven forge recipe, first found; null when unresolvable.
     * Results are cached per item id.
     */
    static @Nullable Recipe recipe(@Nullable String id) {
        if (id == null || !NeuRepoManager.isLoaded()) return null;
        // A missing recipe is cached as an empty Optional, so it is not looked up again until
        // prepare clears the cache.
        return RECIPES.computeIfAbsent(id, key -> Optional.ofNullable(readRecipe(key))).orElse(null);
    }

    private static @Nullable Recipe readRecipe(String id) {
        NEUItem item = NeuRepoManager.getItemByNeuId(id);
        if (item == null) return null;
        List<NEURecipe> recipes;
        try {
            recipes = item.getRecipes();
        } catch (Exception safety) {
            return null;
        }
        // Crafting recipes are scanned in a separate first pass, so a crafting recipe is chosen
        // over any forge recipe whatever their order in the list.
        for (NEURecipe recipe : recipes) {
            if (recipe instanceof NEUCraftingRecipe crafting) {
                NEUIngredient[] inputs = crafting.getInputs();
                String[] slots = new String[9];
                int[] amounts = new int[9];
                boolean any = false;
                // Slots keep their grid position, so a recipe with only the centre slot filled has
                // index 4 set; a recipe with every slot empty is skipped.
                for (int i = 0; i < Math.min(9, inputs.length); i++) {
                    if (inputs[i] != null && !EMPTY.equals(inputs[i].getItemId())) {
                        slots[i] = inputs[i].getItemId();
                        amounts[i] = Math.max(1, (int) inputs[i].getAmount());
                        any = true;
                    }
                }
                if (any) return new Recipe(slots, amounts, id, Math.max(1, crafting.getOutputCount()), false, 0);
            }
        }
        for (NEURecipe recipe : recipes) {
            if (recipe instanceof NEUForgeRecipe forge) {
                String[] slots = new String[9];
                int[] amounts = new int[9];
                int i = 0;
                // Forge inputs are packed from slot 0, and i counts the filled slots; inputs after
                // the ninth are dropped.
                for (NEUIngredient input : forge.getInputs()) {
                    if (i < 9 && input != null && !EMPTY.equals(input.getItemId())) {
                        slots[i] = input.getItemId();
                        amounts[i++] = Math.max(1, (int) input.getAmount());
                    }
                }
                int amount = forge.getOutputStack() != null ? Math.max(1, (int) forge.getOutputStack().getAmount()) : 1;
                if (i > 0) return new Recipe(slots, amounts, id, amount, true, forge.getDuration());
            }
        }
        return null;
    }

    static String clean(String input) {
        // Removes section-sign colour codes with the character after them, private-use glyphs and
        // extra whitespace, so "§aCobblestone  §7VII" becomes "Cobblestone VII".
        return input.replaceAll("§.", "").replaceAll("[\\uE000-\\uF8FF]", "").replaceAll("\\s+", " ").trim();
    }

    private static String idPart(String name) {
        // "Ender Dragon" becomes ENDER_DRAGON.
        return name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Reads right to left and subtracts a value smaller than the largest seen so far: "XIV" gives
     * V 5, then I −1 for 4, then X +10 for 14. An empty string and letters other than IVXL count
     * 0.
     */
    static int roman(String text) {
        int total = 0;
        int previous = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            int value = switch (text.charAt(i)) {
                case 'I' -> 1;
                case 'V' -> 5;
                case 'X' -> 10;
                case 'L' -> 50;
                default -> 0;
            };
            total += value < previous ? -value : value;
            previous = Math.max(previous, value);
        }
        return total;
    }

    enum Kind {
        ITEM, MINION, XP, STAT, OTHER
    }

    /**
     * itemId is null when the line has no matching item; note is empty when there is nothing extra
     * to show.
     */
    record Reward(String text, Kind kind, @Nullable String itemId, String note) {
    }

    /**
     * ids and counts always have nine entries, with null ids for empty slots; forgeSeconds holds
     * the forge recipe's duration and is 0 for crafting recipes.
     */
    record Recipe(String[] ids, int[] counts, String outputId, int outputCount, boolean forge, int forgeSeconds) {
    }
}
