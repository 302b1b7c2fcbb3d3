/*
 * Recognises Odin room packs and converts them into dungeon room routes: one static route per room
 * with manual gradients, built from each entry's position, colour, title and type.
 * looksLikeOdinRoomPack checks the shape that decodeOdinRoomPack then reads without further
 * checks. assignPack groups the resulting routes under one pack for their format.
 */
package dev.altevo.skyme.features.waypointer.dungeon.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoutePacks;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonWaypointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Imports dungeon room routes. Odin room packs ({@code {"<room name>": [{"blockPos": {x, y, z},
 * "color": "#RRGGBBAA", "title"?, "type"?}, ...]}}, room-relative positions) become one room route
 * per room; imported room routes are put in a fresh pack named after their format.
 */
public final class DungeonRouteImporter {
    /** The share formats room routes are imported from. */
    public enum Format {
        WAYPOINTER,
        SECRET_ROUTES,
        ODIN_PACK
    }

    private DungeonRouteImporter() {}

    /** Whether the JSON is an Odin room pack: an object of room names to lists of entries with a blockPos. */
    public static boolean looksLikeOdinRoomPack(JsonElement root) {
        // An empty object is rejected, but a room with an empty list passes. Every entry of every
        // room must be an object with an object blockPos.
        if (root == null || !root.isJsonObject() || root.getAsJsonObject().isEmpty()) return false;
        for (Map.Entry<String, JsonElement> room : root.getAsJsonObject().entrySet()) {
            if (!room.getValue().isJsonArray()) return false;
            for (JsonElement entry : room.getValue().getAsJsonArray()) {
                if (!entry.isJsonObject() || !entry.getAsJsonObject().has("blockPos")
                        || !entry.getAsJsonObject().get("blockPos").isJsonObject()) return false;
            }
        }
        return true;
    }

    /** One sequence room route per room of the pack, in pack order; rooms without entries are left out. */
    public static List<WaypointGroup> decodeOdinRoomPack(JsonObject pack) {
        List<WaypointGroup> groups = new ArrayList<>();
        for (Map.Entry<String, JsonElement> room : pack.entrySet()) {
            // The route is created with the normalized key, so "Water Board" is given
            // "water_board". Keys that normalize to nothing are skipped.
            String roomId = DungeonRoomCatalogEntry.normalizeId(room.getKey());
            if (roomId.isEmpty()) continue;
            WaypointGroup group = WaypointGroup.create(room.getKey().strip(), roomId);
            group.setRouteKind(WaypointGroup.RouteKind.DUNGEON);
            group.setLoadMode(WaypointGroup.LoadMode.STATIC);
            group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
            for (JsonElement element : room.getValue().getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                JsonObject position = entry.getAsJsonObject("blockPos");
                // Section signs in titles become ampersands, the form the renderer's label
                // formatting reads.
                String title = entry.has("title") ? entry.get("title").getAsString().replace('\u00a7', '&') : "";
                // Positions may be fractional. Flooring picks the containing block, so -0.5
                // becomes -1 rather than 0.
                group.add(new Waypoint((int) Math.floor(position.get("x").getAsDouble()), (int) Math.floor(position.get("y").getAsDouble()),
                        (int) Math.floor(position.get("z").getAsDouble()), title, color(entry), flags(entry), 0));
            }
            if (!group.isEmpty()) groups.add(group);
        }
        return groups;
    }

    /** Puts the imported room routes that have no pack yet into one new pack named after the format. */
    public static void assignPack(List<WaypointGroup> groups, Format format) {
        var pack = DungeonRoutePacks.importedPack(format);
        for (WaypointGroup group : groups) {
            // Routes that already have a pack, or are not dungeon routes, keep what they have.
            // importedPack is still called once per call even when no route takes the pack.
            if (group.routeKind() == WaypointGroup.RouteKind.DUNGEON && group.routePack() == null) group.setRoutePack(pack);
        }
    }

    private static int color(JsonObject entry) {
        String hex = entry.has("color") ? entry.get("color").getAsString() : "";
        if (hex.startsWith("#")) hex = hex.substring(1);
        try {
            // Only the first six hex digits are read, so "#FF8800AA" gives 0xFF8800 and the alpha
            // is dropped. Shorter or non-hex text falls back to the default static colour.
            return hex.length() >= 6 ? Integer.parseInt(hex.substring(0, 6), 16) : WaypointGroup.DEFAULT_STATIC_COLOR;
        } catch (NumberFormatException ignored) {
            return WaypointGroup.DEFAULT_STATIC_COLOR;
        }
    }

    private static int flags(JsonObject entry) {
        String type = entry.has("type") ? entry.get("type").getAsString() : "";
        // ETHERWARP is passed by standing and SECRET by interacting. Any other or missing type
        // becomes an untyped waypoint passed by standing.
        return switch (type) {
            case "ETHERWARP" -> DungeonWaypointType.ETHERWARP.applyExclusive(Waypoint.FLAG_STAND_TO_SKIP);
            case "SECRET" -> DungeonWaypointType.SECRET.applyExclusive(Waypoint.FLAG_INTERACT_TO_SKIP);
            default -> Waypoint.FLAG_STAND_TO_SKIP;
        };
    }
}
