/*
 * Turns a collections resource answer into a map from category id to a list of Collection records,
 * each holding the item key, display name and per-tier required amounts. Reading is defensive: a
 * missing collections object yields an empty map, and categories or items that are not objects are
 * skipped. Insertion-ordered maps keep categories and items in the order the response lists them.
 */
package dev.altevo.skyme.features.misc.profileviewer.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One collection from Hypixel's collections resource: its id (e.g. "LOG:2"), its name and the
 * amount each tier needs, tier 1 first.
 */
public record Collection(String id, String name, IntList tiers) {

    /** Category id (FARMING, MINING, ...) to its collections, from a /v2/resources/skyblock/collections answer. */
    public static Map<String, List<Collection>> parse(JsonObject response) {
        Map<String, List<Collection>> byCategory = new LinkedHashMap<>();
        // The pattern match also covers a missing or null "collections" field, which returns the
        // empty map.
        if (!(response.get("collections") instanceof JsonObject categories)) return byCategory;
        for (Map.Entry<String, JsonElement> category : categories.entrySet()) {
            if (!(category.getValue() instanceof JsonObject data) || !(data.get("items") instanceof JsonObject items)) continue;
            List<Collection> list = new ArrayList<>();
            for (Map.Entry<String, JsonElement> item : items.entrySet()) {
                if (!(item.getValue() instanceof JsonObject itemData)) continue;
                IntList tiers = new IntArrayList();
                if (itemData.get("tiers") instanceof JsonArray tierArray) {
                    for (JsonElement tier : tierArray) {
                        // Tier objects without amountRequired are dropped, so any later tiers move
                        // down one place in the list.
                        if (tier instanceof JsonObject t && t.has("amountRequired")) tiers.add(t.get("amountRequired").getAsInt());
                    }
                }
                // With no "name" field, the item key (such as "LOG:2") doubles as the display
                // name.
                String name = itemData.has("name") ? itemData.get("name").getAsString() : item.getKey();
                list.add(new Collection(item.getKey(), name, tiers));
            }
            // List.copyOf leaves each category's list unmodifiable for callers.
            byCategory.put(category.getKey(), List.copyOf(list));
        }
        return byCategory;
    }
}
