package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUCraftingRecipe;
import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEUKatUpgradeRecipe;
import io.github.moulberry.repo.data.NEUNpcShopRecipe;
import io.github.moulberry.repo.data.NEURecipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Bridges the repo's NPC-shop, crafting and Kat upgrade recipes to the
 * material lists.
 */
public final class RepoRecipes {

    /**
     * Cost of one NPC shop purchase: item ids mapped to summed amounts, the coin total kept apart,
     * and the result count, which is always at least 1.
     */
    public record Shop(Map<String, Double> items, double coins, int gives) {}

    /** Kat upgrade: runs to a higher rarity for {@code coins} coins and pet items. */
    public record Kat(Map<String, Double> items, double coins, long seconds) {}

    static final List<String> RARITIES = List.of(
            "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC");

    /**
     * Test seams over the repo. `shopsForTesting` is keyed by item id;
     * `craftedForTesting` lists item ids that have a crafting recipe;
     * `katForTesting` is keyed by `NAME;targetTier`.
     */
    public static @Nullable Function<String, List<Shop>> shopsForTesting;
    public static @Nullable Set<String> craftedForTesting;
    public static @Nullable Function<String, @Nullable Kat> katForTesting;

    private RepoRecipes() {}

    /**
     * The coin price of the first NPC shop selling `itemId` that gives exactly
     * `orderSize` (at least 1) and takes exactly `ingredients`, or 0 when none
     * matches or the item has a crafting recipe.
     */
    static double npcCoins(String itemId, int orderSize, List<Material> ingredients) {
        // An item that has a crafting recipe never gets an NPC price, even when a shop also sells
        // it.
        if (itemId.isEmpty() || ingredients.isEmpty() || crafted(itemId)) return 0;
        Map<String, Double> buy = new LinkedHashMap<>();
        for (Material ingredient : ingredients) {
            if (ingredient.apiId().isEmpty()) return 0;
            // Repeated ingredient ids are summed so they compare with the shop's merged cost map.
            // Map equality ignores order, but amounts must be exactly equal.
            buy.merge(ingredient.apiId(), (double) ingredient.amount(), Double::sum);
        }
        for (Shop shop : shops(itemId)) {
            // An orderSize of 0 or less is matched as 1.
            if (shop.coins() > 0 && shop.gives() == Math.max(1, orderSize) && shop.items().equals(buy)) {
                return shop.coins();
            }
        }
        return 0;
    }

    /** Whether the repo has a crafting recipe for `id`. */
    private static boolean crafted(String id) {
        if (craftedForTesting != null) return craftedForTesting.contains(id);
        Set<NEURecipe> set = NeuRepoManager.getRecipes().get(id);
        if (set == null) return false;
        for (NEURecipe r : set) if (r instanceof NEUCraftingRecipe) return true;
        return false;
    }

    /** All NPC shop recipes in the repo that sell `itemId`, as a simple value. */
    public static List<Shop> shops(String itemId) {
        if (shopsForTesting != null) {
            List<Shop> shops = shopsForTesting.apply(itemId);
            return shops == null ? List.of() : shops;
        }
        Set<NEURecipe> recipes = NeuRepoManager.getRecipes().get(itemId);
        if (recipes == null) return List.of();
        List<Shop> out = new ArrayList<>();
        for (NEURecipe recipe : recipes) {
            if (!(recipe instanceof NEUNpcShopRecipe shop)) continue;
            if (shop.getResult() == null || !itemId.equals(shop.getResult().getItemId())) continue;
            Map<String, Double> items = new LinkedHashMap<>();
            double coins = 0;
            for (NEUIngredient cost : shop.getCost()) {
                // Empty-slot sentinels are skipped. Coin entries go into the coin total, not into
                // the item map, so npcCoins compares item costs only.
                if (cost == null || cost.getItemId().equals("NEU_SENTINEL_EMPTY")) continue;
                if (cost.getItemId().equals("SKYBLOCK_COIN")) coins += cost.getAmount();
                else items.merge(cost.getItemId(), cost.getAmount(), Double::sum);
            }
            // Rounded and floored at 1. A result amount of 0.4 rounds to 0 and becomes 1.
            out.add(new Shop(items, coins, (int) Math.max(1, Math.round(shop.getResult().getAmount()))));
        }
        return out;
    }

    /**
     * Kat upgrade from `fromRarity` to `toRarity` for `petName`, or null
     * when the repo has none or the rarities are not adjacent.
     */
    public static @Nullable Kat kat(String petName, String fromRarity, String toRarity) {
        int fromIndex = RARITIES.indexOf(fromRarity.toUpperCase(Locale.ROOT));
        int toIndex = RARITIES.indexOf(toRarity.toUpperCase(Locale.ROOT));
        // For example, RARE to EPIC (2 to 3) is accepted, but RARE to LEGENDARY (2 to 4) or EPIC
        // to RARE returns null.
        if (fromIndex < 0 || toIndex != fromIndex + 1) return null; // only one adjacent step at a time
        // Recipes are looked up under the target tier. "Golden Dragon" to LEGENDARY gives the key
        // "GOLDEN_DRAGON;4".
        String key = petName.toUpperCase(Locale.ROOT).replace(' ', '_') + ";" + toIndex;
        // The test seam returns its own result without the input-tier check below.
        if (katForTesting != null) return katForTesting.apply(key);
        Set<NEURecipe> recipes = NeuRepoManager.getRecipes().get(key);
        if (recipes == null) return null;
        String inputKey = petName.toUpperCase(Locale.ROOT).replace(' ', '_') + ";" + fromIndex;
        for (NEURecipe recipe : recipes) {
            if (!(recipe instanceof NEUKatUpgradeRecipe kat)) continue;
            // Recipes stored under the target key may start from another tier. Only the one whose
            // input is the from-rarity key is used.
            if (kat.getInput() == null || !inputKey.equals(kat.getInput().getItemId())) continue;
            Map<String, Double> items = new LinkedHashMap<>();
            for (NEUIngredient cost : kat.getItems()) {
                if (cost == null || cost.getItemId().equals("NEU_SENTINEL_EMPTY")) continue;
                items.merge(cost.getItemId(), cost.getAmount(), Double::sum);
            }
            return new Kat(items, kat.getCoins(), kat.getSeconds());
        }
        return null;
    }

    /** Requests the NEU repo only while the recipe panel or the pinned list is enabled. */
    static void init() {
        NeuRepoManager.addDemand(() -> MaterialsFeatures.config().recipePanel || MaterialsFeatures.config().pinnedList);
    }

}
