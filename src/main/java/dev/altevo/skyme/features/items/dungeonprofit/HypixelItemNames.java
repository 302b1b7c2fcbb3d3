package dev.altevo.skyme.features.items.dungeonprofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.util.price.PriceService;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Name->id lookup built from the Hypixel items resource delivered by {@link PriceService#onItemsResource}.
 */
final class HypixelItemNames {
    private static volatile Map<String, String> byName = Map.of();
    private static volatile boolean requested = false;

    private HypixelItemNames() {
    }

    /** The Hypixel item id for a display name, or {@code null}. Requests the index first if not yet done. */
    static @Nullable String getIdByName(String name) {
        // Reads the volatile flag without locking. request() rechecks under its lock, so only one
        // listener is ever registered.
        if (!requested) {
            request();
        }
        // Screens null and empty names first, since immutable maps throw on a null lookup.
        return name == null || name.isEmpty() ? null : byName.get(name);
    }

    /** Idempotently starts listening for (and indexing) the Hypixel items resource. */
    static synchronized void request() {
        if (requested) {
            return;
        }
        requested = true;
        PriceService.onItemsResource(items -> {
            // Wraps the bare array so the same parse() format handles both the resource and a full
            // body.
            JsonObject wrapped = new JsonObject();
            wrapped.add("items", items);
            // The map is replaced as a whole through the volatile field, so readers see either the
            // old map or the new one.
            byName = parse(wrapped);
        });
    }

    /** Parses a {@code {"items":[{id,name,...},...]}} body into a name->id map, skipping malformed entries. */
    static Map<String, String> parse(JsonObject body) {
        JsonArray items = body.getAsJsonArray("items");
        if (items == null) {
            return Map.of();
        }
        Map<String, String> map = new HashMap<>(items.size());
        for (JsonElement element : items) {
            try {
                JsonObject item = element.getAsJsonObject();
                if (item.has("name") && item.has("id")) {
                    // With duplicate names, the later entry wins.
                    map.put(item.get("name").getAsString(), item.get("id").getAsString());
                }
            } catch (Exception ignored) {
                // One malformed entry shouldn't drop the whole index.
            }
        }
        return Map.copyOf(map);
    }

    /** Test seam: installs a map and marks it resolved, bypassing the prefetch. */
    static void setForTesting(Map<String, String> map) {
        // Setting the flag keeps a later request() from registering a listener that would
        // overwrite this map.
        requested = true;
        byName = Map.copyOf(map);
    }
}
