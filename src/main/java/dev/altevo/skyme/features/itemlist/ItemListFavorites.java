/*
 * Keeps the player's favourite item ids, recipe objects and mob keys, plus one pinned recipe, in
 * static state filled from JSON on first access. Every public method calls load() first, which
 * reads the file once and never rereads it. If our own file is absent, load() reads an older
 * favourites file from another config folder instead. Each mutator edits the state and then calls
 * changed(), which bumps version and writes the whole state back. None of the methods synchronize
 * access to the shared lists.
 */
package dev.altevo.skyme.features.itemlist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.itemlist.data.SkyblockId;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * What the player has starred: items, recipes, mobs, and the pinned recipe. One file in the config
 * directory, updated through a sibling `.tmp` and an atomic move, rewritten in full on every
 * change.
 */
public final class ItemListFavorites {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("item-list-favorites.json");

    /**
     * HTML escaping is off so characters such as < and & are written literally in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * A toggle appends to the end of these lists, so first-favourited order is kept, and contains
     * and remove scan linearly.
     */
    private static final List<String> ITEMS = new ArrayList<>();
    /**
     * Membership uses JsonObject.equals, which compares members structurally. A recipe only
     * toggles off when an equal object is passed in.
     */
    private static final List<JsonObject> RECIPES = new ArrayList<>();
    private static final List<String> MOBS = new ArrayList<>();
    private static @Nullable JsonObject pinned;

    private static boolean loaded;
    /**
     * Raised by each changed() and by each test reset, so callers can compare it to notice any
     * change.
     */
    private static int version;
    private static boolean testing;

    private ItemListFavorites() {
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Marked loaded before reading. A read that throws is not retried, and whatever entries
        // were added before the failure stay.
        loaded = true;
        if (testing) {
            return;
        }
        // Without our own file yet, fall back to the older favourites file.
        Path source = Files.exists(FILE)
                ? FILE
                : FabricLoader.getInstance().getConfigDir().resolve("skyblock-item-list").resolve("favorites.json");
        if (!Files.exists(source)) {
            return;
        }
        try {
            // A parse error or a root that is not an object falls into the catch below, leaving
            // the state empty.
            JsonObject root = JsonParser.parseString(Files.readString(source, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("favoriteItems") instanceof JsonArray array) {
                for (JsonElement element : array) {
                    // getAsString throws on an element that is not a primitive. That stops the
                    // read, so later sections are not loaded.
                    ITEMS.add(element.getAsString());
                }
            }
            if (root.get("favoriteRecipes") instanceof JsonArray array) {
                for (JsonElement element : array) {
                    if (element instanceof JsonObject recipe) {
                        RECIPES.add(recipe);
                    }
                }
            }
            if (root.get("favoriteMobs") instanceof JsonArray array) {
                for (JsonElement element : array) {
                    MOBS.add(element.getAsString());
                }
            }
            if (root.get("pinnedRecipe") instanceof JsonObject recipe) {
                pinned = recipe;
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the item list favourites", e);
        }
    }

    /**
     * The version bumps even in testing mode, where nothing is written.
     */
    private static void changed() {
        version++;
        if (testing) {
            return;
        }
        JsonObject root = new JsonObject();
        JsonArray items = new JsonArray();
        ITEMS.forEach(items::add);
        JsonArray recipes = new JsonArray();
        RECIPES.forEach(recipes::add);
        JsonArray mobs = new JsonArray();
        MOBS.forEach(mobs::add);
        root.add("favoriteItems", items);
        root.add("favoriteRecipes", recipes);
        root.add("favoriteMobs", mobs);
        // A null pin leaves the key out, so the next load leaves pinned as null.
        if (pinned != null) {
            root.add("pinnedRecipe", pinned);
        }
        try {
            // Creates the skyme config folder on the first save.
            Files.createDirectories(FILE.getParent());
            // Writes item-list-favorites.json.tmp beside the target and moves it over with
            // ATOMIC_MOVE, so the target is replaced in one step. Where the file system cannot
            // move atomically, the move throws and the previous file stays.
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Failures are only logged. The in-memory lists and version already reflect the
            // change.
            SkyMe.LOGGER.warn("[SkyMe] Could not save the item list favourites", e);
        }
    }

    /** Bumps on every change. */
    public static int version() {
        load();
        return version;
    }

    public static List<String> items() {
        load();
        // The copy is unmodifiable and does not follow later toggles. The recipe copy below still
        // shares the same JsonObject instances.
        return List.copyOf(ITEMS);
    }

    public static List<JsonObject> recipes() {
        load();
        return List.copyOf(RECIPES);
    }

    public static List<String> mobs() {
        load();
        return List.copyOf(MOBS);
    }

    public static boolean isFavorite(SkyblockId id) {
        load();
        return ITEMS.contains(id.toString());
    }

    public static void toggle(SkyblockId id) {
        load();
        // remove returns false when the id is absent. So one call removes an existing favourite or
        // appends a missing one.
        if (!ITEMS.remove(id.toString())) {
            ITEMS.add(id.toString());
        }
        changed();
    }

    public static boolean isFavoriteMob(String mobKey) {
        load();
        return MOBS.contains(mobKey);
    }

    public static void toggleMob(String mobKey) {
        load();
        if (!MOBS.remove(mobKey)) {
            MOBS.add(mobKey);
        }
        changed();
    }

    public static boolean isFavoriteRecipe(JsonObject recipe) {
        load();
        return RECIPES.contains(recipe);
    }

    public static void toggleRecipe(JsonObject recipe) {
        load();
        if (!RECIPES.remove(recipe)) {
            RECIPES.add(recipe);
        }
        changed();
    }

    public static @Nullable JsonObject pinned() {
        load();
        return pinned;
    }

    public static void pin(@Nullable JsonObject recipe) {
        load();
        // Passing null unpins, and that still counts as a change and is saved.
        pinned = recipe;
        changed();
    }

    /** Tests: an empty, persistence-free set. */
    public static void resetForTesting() {
        // With testing set, load() and changed() skip the disk. loaded is set so no file is read
        // afterwards, and version is bumped so anything watching it refreshes.
        testing = true;
        loaded = true;
        ITEMS.clear();
        RECIPES.clear();
        MOBS.clear();
        pinned = null;
        version++;
    }
}
