// Stand-in for the networth library (library not available here): one entry of the SkyBlock items resource, keyed by item id.
package net.azureaaron.networth.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

public record SkyblockItemData(String id, JsonObject data) {
    /** The items resource (a JSON array of item objects with an "id") as a map from id to entry. */
    public static final Codec<Object2ObjectMap<String, SkyblockItemData>> MAP_CODEC = Codec.ofJson(json -> {
        Object2ObjectMap<String, SkyblockItemData> map = new Object2ObjectOpenHashMap<>();
        for (JsonElement element : json.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            String id = item.get("id").getAsString();
            map.put(id, new SkyblockItemData(id, item));
        }
        return map;
    }, map -> {
        JsonArray array = new JsonArray();
        map.values().forEach(item -> array.add(item.data()));
        return array;
    });
}
