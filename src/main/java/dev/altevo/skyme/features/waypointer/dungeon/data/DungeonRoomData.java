/*
 * Keeps a concurrent map from room id to catalogue entry. It is seeded once from the bundled rooms
 * resource when the class loads, and later extended with rooms the dungeon state tracker matches.
 * Lookups normalize the key, so a room can be found by its id or by its displayed name.
 */
package dev.altevo.skyme.features.waypointer.dungeon.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.waypointer.Waypointer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dungeon room catalogue: rooms listed in {@code /assets/waypointer/dungeon/rooms.json}
 * ({@code {"rooms": [{"name": "..."}]}}) plus every room matched this session.
 */
public final class DungeonRoomData {
    static final String RESOURCE = "/assets/waypointer/dungeon/rooms.json";
    private static final Map<String, DungeonRoomCatalogEntry> ROOMS = new ConcurrentHashMap<>();

    static {
        // A missing resource leaves the catalogue empty until rooms are matched. A malformed one
        // is logged, and loading stops at the failing entry while keeping the rooms added before
        // it.
        try (InputStream in = DungeonRoomData.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray rooms = root.has("rooms") ? root.getAsJsonArray("rooms") : new JsonArray();
                for (JsonElement element : rooms) {
                    remember(null, element.getAsJsonObject().get("name").getAsString());
                }
            }
        } catch (Exception e) {
            Waypointer.LOGGER.warn("Couldn't read the dungeon room catalogue: {}", e.getMessage());
        }
    }

    private DungeonRoomData() {}

    /** The room with this id (or name), or null when it is not a known room. */
    public static DungeonRoomCatalogEntry entry(String id) {
        if (id == null || id.isEmpty()) return null;
        // Normalizing lets "Water Board" find the entry stored as "water_board".
        return ROOMS.get(DungeonRoomCatalogEntry.normalizeId(id));
    }

    /** Adds a room to the catalogue; a null id is derived from the name. */
    public static void remember(String id, String name) {
        String key = id == null ? DungeonRoomCatalogEntry.normalizeId(name) : id;
        // putIfAbsent keeps the first name recorded for an id, so a catalogue name is never
        // replaced by a later matched name.
        if (!key.isEmpty()) ROOMS.putIfAbsent(key, new DungeonRoomCatalogEntry(key, name));
    }
}
