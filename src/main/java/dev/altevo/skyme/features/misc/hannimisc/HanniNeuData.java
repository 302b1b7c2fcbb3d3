package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEUConstants;
import io.github.moulberry.repo.NEURepoFile;
import io.github.moulberry.repo.data.NEUCraftingRecipe;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.NEURecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * NEU repo data the SkyHanni misc features read at runtime: craftable item ids, raw item ids, display names, sack content names and level-200 pets,
 * collected once per loaded repo.
 * <p>
 * Until the repo has been read the accessors return empty data (the level-200 pets fall back to a default set), so callers must degrade rather than crash.
 */
public final class HanniNeuData {
    // lore line of NEU-generated pet items
    private static final Pattern NEU_PET_LORE = Pattern.compile("(?:§7)?§eRight-click to add this pet to(?: your(?: pet menu!)?)?");
    /**
     * Used before the repo is read, when the constants lack leveling data, and when no override
     * caps a pet at 200.
     */
    private static final Set<String> DEFAULT_LEVEL_200_PETS = Set.of("GOLDEN_DRAGON", "JADE_DRAGON", "ROSE_DRAGON");

    /**
     * Volatile because reload runs off the client thread. Each field is replaced by a new
     * immutable copy and never mutated, but the fields are published one by one, so a reader may
     * briefly see a mix of old and new data.
     */
    private static volatile List<String> viewRecipeItems = List.of();
    private static volatile Set<String> itemIds = Set.of();
    private static volatile Map<String, String> displayNames = Map.of();
    private static volatile Set<String> sackNames = Set.of();
    private static volatile Set<String> level200Pets = DEFAULT_LEVEL_200_PETS;

    private HanniNeuData() {}

    static void init() {
        // reload runs asynchronously once the repo has loaded, and again for each later load.
        NeuRepoManager.runAsyncAfterLoad(HanniNeuData::reload);
    }

    private static void reload() {
        try {
            List<String> recipeItems = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            Map<String, String> names = new HashMap<>();
            NeuRepoManager.forEachItem(item -> {
                ids.add(item.getSkyblockItemId());
                names.put(item.getSkyblockItemId(), item.getDisplayName());
                // Stores the command form of the id, not the raw repo id.
                if (hasCraftingRecipe(item)) recipeItems.add(toSkyblockCommandId(item));
            });
            // Nothing is published until the item walk finishes. A failure there leaves every
            // field unchanged, while a failure in readSackNames keeps the three fields already
            // replaced.
            viewRecipeItems = List.copyOf(recipeItems);
            itemIds = Set.copyOf(ids);
            // Map.copyOf and Set.copyOf reject nulls, so a null id or display name sends the whole
            // reload into the catch. For duplicate ids, the last display name wins.
            displayNames = Map.copyOf(names);
            sackNames = Set.copyOf(readSackNames(names));
            level200Pets = readLevel200Pets();
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Could not read the NEU repo data for the SkyHanni misc features", exception);
        }
    }

    private static boolean hasCraftingRecipe(NEUItem item) {
        for (NEURecipe recipe : item.getRecipes()) {
            if (recipe instanceof NEUCraftingRecipe) return true;
        }
        return false;
    }

    // the id a recipe command takes: pets drop their ";" suffix, enchanted books become ENCHANTED_BOOK_<NAME>_<LEVEL>
    static String toSkyblockCommandId(NEUItem item) {
        String id = item.getSkyblockItemId();
        boolean generated = item.getLore() != null && item.getLore().stream().anyMatch(line -> NEU_PET_LORE.matcher(line).matches());
        // Pet example: "BAL;4" becomes "BAL". An id without ";" is returned unchanged.
        if (generated) return id.contains(";") ? id.substring(0, id.indexOf(';')) : id;

        // Book example: "ULTIMATE_WISE;5" becomes "ENCHANTED_BOOK_ULTIMATE_WISE_5". The split
        // limit of 2 keeps any further ";" in the level part.
        if (id.contains(";") && item.getMinecraftItemId().replace("minecraft:", "").equals("enchanted_book")) {
            String[] split = id.split(";", 2);
            return "ENCHANTED_BOOK_" + split[0] + "_" + split[1];
        }
        return id;
    }

    // display names of the "contents" item ids in constants/sacks.json, colour-stripped, ASCII-only and uppercased
    private static Set<String> readSackNames(Map<String, String> names) throws Exception {
        NEURepoFile sacksFile = NeuRepoManager.file("constants/sacks.json");
        if (sacksFile == null) return Set.of();

        JsonObject root = sacksFile.json(JsonObject.class);
        Set<String> result = new LinkedHashSet<>();
        // A missing or non-object "sacks" entry gives an empty set rather than an error.
        if (root == null || !(root.get("sacks") instanceof JsonObject sacks)) return result;

        for (Map.Entry<String, JsonElement> sack : sacks.entrySet()) {
            if (!(sack.getValue() instanceof JsonObject sackData)) continue;
            if (!(sackData.get("contents") instanceof JsonArray contents)) continue;

            for (var itemId : contents) {
                String name = names.get(itemId.getAsString());
                // Content ids the repo has no item for are skipped.
                if (name == null) continue;
                // The LinkedHashSet keeps sack order, and names that normalise to the same text
                // collapse into one.
                result.add(MiscText.removeColor(name).replaceAll("[^\\x00-\\x7F]", "").trim().toUpperCase(Locale.ROOT));
            }
        }
        return result;
    }

    // pets whose leveling override caps them at level 200, or the default set when none are found
    private static Set<String> readLevel200Pets() {
        NEUConstants constants = NeuRepoManager.getConstants();
        if (constants == null || constants.getPetLevelingData() == null) return DEFAULT_LEVEL_200_PETS;

        Set<String> result = new HashSet<>();
        for (var override : constants.getPetLevelingData().getPetLevelingBehaviourOverrides().entrySet()) {
            Integer maxLevel = override.getValue().getMaxLevel();
            // Checks for null before unboxing, because overrides may omit the max level.
            if (maxLevel != null && maxLevel == 200) result.add(override.getKey());
        }
        return result.isEmpty() ? DEFAULT_LEVEL_200_PETS : Set.copyOf(result);
    }

    static List<String> viewRecipeItems() {
        return viewRecipeItems;
    }

    static boolean isItem(String skyblockId) {
        return itemIds.contains(skyblockId);
    }

    static String displayName(String skyblockId) {
        // Returns null for an unknown id or before the repo is read.
        return displayNames.get(skyblockId);
    }

    // uppercased, non-ASCII-stripped sack content names
    static Set<String> sackNames() {
        return sackNames;
    }

    static boolean isLevel200Pet(String skyblockId) {
        return level200Pets.contains(skyblockId);
    }

    /** Test-only: inject fixed lookup data that is independent of repo availability. */
    static void setForTesting(List<String> injectedViewRecipeItems, Set<String> injectedItemIds, Set<String> injectedSackNames) {
        viewRecipeItems = List.copyOf(injectedViewRecipeItems);
        itemIds = Set.copyOf(injectedItemIds);
        sackNames = Set.copyOf(injectedSackNames);
    }
}
