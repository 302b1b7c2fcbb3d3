// Stand-in for the NEU item-repo parser (library not available here): one item of items/*.json with its names, lore and recipes.
package io.github.moulberry.repo.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class NEUItem {
    private static final String[] GRID = {"A1", "A2", "A3", "B1", "B2", "B3", "C1", "C2", "C3"};

    private final String skyblockItemId;
    private final String displayName;
    private final String minecraftItemId;
    private final int damage;
    private final String nbttag;
    private final List<String> lore;
    private final String crafttext;
    private final List<NEURecipe> recipes;

    private NEUItem(String skyblockItemId, String displayName, String minecraftItemId, int damage, String nbttag, List<String> lore,
            String crafttext, List<NEURecipe> recipes) {
        this.skyblockItemId = skyblockItemId;
        this.displayName = displayName;
        this.minecraftItemId = minecraftItemId;
        this.damage = damage;
        this.nbttag = nbttag;
        this.lore = lore;
        this.crafttext = crafttext;
        this.recipes = recipes;
    }

    /** Reads an item file's JSON (internalname, displayname, itemid, damage, nbttag, lore, crafttext, recipe, recipes). */
    public static NEUItem parse(JsonObject json) {
        String id = string(json, "internalname");
        List<String> lore = new ArrayList<>();
        if (json.get("lore") instanceof JsonArray lines) {
            for (JsonElement line : lines) lore.add(line.getAsString());
        }
        List<NEURecipe> recipes = new ArrayList<>();
        if (json.get("recipe") instanceof JsonObject grid) {
            recipes.add(crafting(grid, id));
        }
        if (json.get("recipes") instanceof JsonArray list) {
            for (JsonElement element : list) {
                if (element instanceof JsonObject recipe) {
                    NEURecipe parsed = recipe(recipe, id);
                    if (parsed != null) recipes.add(parsed);
                }
            }
        }
        int damage = json.get("damage") != null && json.get("damage").isJsonPrimitive() ? json.get("damage").getAsInt() : 0;
        return new NEUItem(id, string(json, "displayname"), string(json, "itemid"), damage, string(json, "nbttag"),
                Collections.unmodifiableList(lore), string(json, "crafttext"), Collections.unmodifiableList(recipes));
    }

    private static NEURecipe recipe(JsonObject json, String itemId) {
        String type = json.has("type") ? json.get("type").getAsString() : "crafting";
        return switch (type) {
            case "crafting" -> crafting(json, itemId);
            case "forge" -> new NEUForgeRecipe(ingredients(json.get("inputs")), output(json, itemId),
                    json.has("duration") ? json.get("duration").getAsInt() : 0);
            case "katgrade" -> new NEUKatUpgradeRecipe(NEUIngredient.fromString(string(json, "input")),
                    NEUIngredient.fromString(string(json, "output")), ingredients(json.get("items")),
                    json.has("coins") ? json.get("coins").getAsDouble() : 0, json.has("time") ? json.get("time").getAsLong() : 0);
            case "npc_shop" -> new NEUNpcShopRecipe(ingredients(json.get("cost")), NEUIngredient.fromString(string(json, "result")));
            case "drops" -> new NEUMobDropRecipe(string(json, "name"), string(json, "panorama"), ingredients(json.get("drops")));
            default -> null;
        };
    }

    private static NEUCraftingRecipe crafting(JsonObject grid, String itemId) {
        NEUIngredient[] inputs = new NEUIngredient[GRID.length];
        for (int i = 0; i < GRID.length; i++) {
            inputs[i] = NEUIngredient.fromString(string(grid, GRID[i]));
        }
        return new NEUCraftingRecipe(inputs, output(grid, itemId));
    }

    /** The recipe's output: overrideOutputId (or the item itself) times count (default 1). */
    private static NEUIngredient output(JsonObject json, String itemId) {
        String id = json.has("overrideOutputId") ? json.get("overrideOutputId").getAsString() : itemId;
        return NEUIngredient.of(id, json.has("count") ? json.get("count").getAsDouble() : 1);
    }

    /** A list of "ID:amount" strings, or of objects holding one under "id". */
    private static List<NEUIngredient> ingredients(JsonElement element) {
        List<NEUIngredient> out = new ArrayList<>();
        if (element instanceof JsonArray array) {
            for (JsonElement entry : array) {
                if (entry instanceof JsonObject object) out.add(NEUIngredient.fromString(string(object, "id")));
                else if (entry.isJsonPrimitive()) out.add(NEUIngredient.fromString(entry.getAsString()));
            }
        }
        return out;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public String getSkyblockItemId() {
        return skyblockItemId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMinecraftItemId() {
        return minecraftItemId;
    }

    public int getDamage() {
        return damage;
    }

    public String getNbttag() {
        return nbttag;
    }

    public List<String> getLore() {
        return lore;
    }

    public String getCrafttext() {
        return crafttext;
    }

    public List<NEURecipe> getRecipes() {
        return recipes;
    }
}
