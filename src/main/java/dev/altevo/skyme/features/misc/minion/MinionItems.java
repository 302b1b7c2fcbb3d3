package dev.altevo.skyme.features.misc.minion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUCraftingRecipe;
import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.NEURecipe;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Item names, prices and crafting multipliers for the minion features, built on
 * {@link PriceService} and the NEU repo.
 */
public final class MinionItems {
    /**
     * One material and how many of it make a single unit of the item it was resolved for. times
     * scales the count, so 32 per step over two steps gives 32 × 32 = 1024.
     */
    public record Primitive(String internalName, int amount) {
        Primitive times(int multiplier) {
            return new Primitive(internalName, amount * multiplier);
        }
    }

    /**
     * Resolved results per item, shared across threads. Only setForTesting clears it, so entries
     * outlive a repo reload.
     */
    private static final Map<String, Primitive> MULTIPLIER_CACHE = new ConcurrentHashMap<>();

    /**
     * Both maps are replaced whole by immutable copies, so readers see either the old or the new
     * mapping, never a half-filled one.
     */
    private static volatile Map<String, String> idByName = Map.of();
    private static volatile Map<String, String> nameById = Map.of();

    /** Recipes used instead of the NEU repo while testing, null otherwise. */
    private static volatile @Nullable Map<String, Set<NEURecipe>> testRecipes = null;

    /**
     * Guarded by the synchronized init, so the items listener is registered only once.
     */
    private static boolean requested = false;

    private MinionItems() {
    }

    static synchronized void init() {
        if (requested) return;
        requested = true;
        PriceService.onItemsResource(MinionItems::load);
    }

    /** Reads the item list as {@code [{ "name": .. , "id": .. }]}. */
    private static void load(JsonArray items) {
        Map<String, String> byName = new HashMap<>();
        Map<String, String> byId = new HashMap<>();
        for (JsonElement element : items) {
            try {
                JsonObject item = element.getAsJsonObject();
                // Entries missing either field are skipped. Any read failure drops only that
                // entry, not the whole list.
                if (!item.has("name") || !item.has("id")) continue;
                String name = MiscText.removeColor(item.get("name").getAsString());
                String id = item.get("id").getAsString();
                // Names are keyed lowercase in Locale.ROOT to match idFromName. When two items
                // share a name, the later id wins.
                byName.put(name.toLowerCase(Locale.ROOT), id);
                byId.put(id, name);
            } catch (Exception e) {
                // Malformed entry.
            }
        }
        idByName = Map.copyOf(byName);
        nameById = Map.copyOf(byId);
    }

    /** The internal name for a (color-coded) display name. */
    public static @Nullable String idFromName(String displayName) {
        // Normalised the same way load builds the keys, plus trimming surrounding spaces.
        return idByName.get(MiscText.removeColor(displayName).trim().toLowerCase(Locale.ROOT));
    }

    /** The display name for an internal name, the internal name itself when unknown. */
    public static String name(String id) {
        String name = nameById.get(id);
        return name != null ? name : id;
    }

    /**
     * The price per unit for a price-source setting, stepping down to the other source
     * when the chosen one has no price: bazaar prices fall back to the lowest BIN and the lowest
     * BIN back to the NPC price. {@code null} when there is no price anywhere.
     */
    public static @Nullable Double priceOrNull(String id, MinionsConfig.PriceSource priceSource) {
        // Coins are the currency.
        if (id.equals("SKYBLOCK_COIN")) return 1.0;
        // NPC sell goes straight to the NPC price.
        if (priceSource != MinionsConfig.PriceSource.NPC_SELL) {
            // Any source other than instant buy reads the instant sell price.
            OptionalDouble bazaar = priceSource == MinionsConfig.PriceSource.BAZAAR_INSTANT_BUY
                    ? PriceService.instantBuyPrice(id) : PriceService.instantSellPrice(id);
            if (bazaar.isPresent()) return bazaar.getAsDouble();
            OptionalDouble bin = PriceService.lowestBin(id);
            if (bin.isPresent()) return bin.getAsDouble();
        }
        OptionalDouble npc = PriceService.npcPrice(id);
        return npc.isPresent() ? npc.getAsDouble() : null;
    }

    /**
     * The ingredients of the first crafting recipe of the minion item {@code baseId}
     * at the given tier, without the previous minion tier. Empty when the recipe cannot
     * be resolved.
     */
    public static Map<String, Integer> tierIngredients(String baseId, int tier) {
        Map<String, Integer> ingredients = new LinkedHashMap<>();
        // Tier ids are the base id plus "_" and the tier, so base "X" at tier 3 looks up "X_3".
        NEUItem item = NeuRepoManager.getItemByNeuId(baseId + "_" + (tier));
        if (item == null) return ingredients;
        try {
            for (NEURecipe recipe : item.getRecipes()) {
                if (!(recipe instanceof NEUCraftingRecipe crafting)) continue;
                for (NEUIngredient ingredient : crafting.getInputs()) {
                    if (ingredient == null || "NEU_SENTINEL_EMPTY".equals(ingredient.getItemId()))
                        continue;
                    // The previous minion tier is not a gathered material.
                    if (ingredient.getItemId().startsWith(baseId + "_")) continue;
                    // The amount is truncated to int and raised to at least 1. Slots holding the
                    // same item are summed.
                    ingredients.merge(ingredient.getItemId(), Math.max(1, (int) ingredient.getAmount()),
                            Integer::sum);
                }
                // Only the first crafting recipe counts, even when it yields no ingredients.
                break;
            }
        } catch (Exception e) {
            // Unexpected recipe data.
        }
        return ingredients;
    }

    public static double price(String id, MinionsConfig.PriceSource priceSource) {
        Double price = priceOrNull(id, priceSource);
        return price == null ? 0.0 : price;
    }

    /**
     * The primitive material and how many of it one of this item is crafted from, following
     * single-input crafting recipes from the NEU recipe data down to at most 10 levels.
     */
    public static Primitive primitiveMultiplier(String item) {
        return primitiveMultiplier(item, 0);
    }

    private static Primitive primitiveMultiplier(String item, int depth) {
        Primitive cached = MULTIPLIER_CACHE.get(item);
        if (cached != null) return cached;
        Map<String, Set<NEURecipe>> recipes = recipes();
        // Neither the depth cap nor an empty recipe set is cached, so a later call can still
        // resolve the item once recipes are loaded.
        if (recipes.isEmpty() || depth == 10) return new Primitive(item, 1);
        for (NEURecipe recipe : recipes.getOrDefault(item, Set.of())) {
            if (!(recipe instanceof NEUCraftingRecipe)) continue;
            Map<String, Integer> inputs = new HashMap<>();
            for (NEUIngredient ingredient : recipe.getAllInputs()) {
                String input = ingredient.getItemId();
                if (input.equals("NEU_SENTINEL_EMPTY")) continue;
                // Enchanted Cactus Green lists cactus green dye as input: count it as cactus.
                if (item.equals("ENCHANTED_CACTUS_GREEN") && input.equals("INK_SACK-2"))
                    input = "CACTUS";
                // The amount is truncated to int. Several slots of one material add up, for
                // example five slots of 32 give 160.
                inputs.merge(input, (int) ingredient.getAmount(), Integer::sum);
            }
            // Only recipes whose inputs reduce to exactly one distinct item are followed. Mixed
            // recipes are skipped in favour of the next one.
            if (inputs.size() != 1) continue;
            Map.Entry<String, Integer> single = inputs.entrySet().iterator().next();
            // For example, if X takes 160 A and A takes 32 B, X resolves to B × 5120. A one-to-one
            // recipe stops here and is not cached.
            if (single.getValue() > 1) {
                Primitive resolved = primitiveMultiplier(single.getKey(), depth + 1).times(single.getValue());
                MULTIPLIER_CACHE.put(item, resolved);
                return resolved;
            } else { // our baseline
                return new Primitive(item, 1);
            }
        }
        // Items with no qualifying recipe are their own primitive. This result is cached.
        Primitive leaf = new Primitive(item, 1);
        MULTIPLIER_CACHE.put(item, leaf);
        return leaf;
    }

    private static Map<String, Set<NEURecipe>> recipes() {
        // Read once, so the null check and the return use the same value.
        Map<String, Set<NEURecipe>> overridden = testRecipes;
        return overridden != null ? overridden : NeuRepoManager.getRecipes();
    }

    /** Testing hook: replaces the id/name mapping and recipe database, {@code null} recipes
     * falls back to the live NEU repo. Clears the multiplier cache. */
    static void setForTesting(Map<String, String> idById,
            @Nullable Map<String, Set<NEURecipe>> recipes) {
        Map<String, String> byName = new HashMap<>();
        // Inverse lookup keyed like load, lowercased in Locale.ROOT. Unlike load, colours are not
        // stripped here.
        for (Map.Entry<String, String> entry : idById.entrySet())
            byName.put(entry.getValue().toLowerCase(Locale.ROOT), entry.getKey());
        idByName = Map.copyOf(byName);
        nameById = Map.copyOf(idById);
        testRecipes = recipes;
        // Cached results depend on the recipe set, so they must not survive a swap.
        MULTIPLIER_CACHE.clear();
    }
}
