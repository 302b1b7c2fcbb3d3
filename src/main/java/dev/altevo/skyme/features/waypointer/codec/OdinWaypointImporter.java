/*
 * Parses an external area-waypoint JSON array into waypoint groups, one per distinct area token,
 * in first-seen order. looksLikeExport is the structural check; decode relies on every element
 * being an object with an area and skips entries whose position is missing, non-finite or out of
 * range. Each entry's box is collapsed to one block coordinate, its label and colour are
 * normalised and its enabled state becomes a flag. The area token drives both the group's zone,
 * through ISLANDS, the KUUDRA_ prefix and floor parsing, and its display name; ISLANDS is also
 * reversed by the exporter.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads Odin's area-waypoint export - a JSON array of {@code {area, blockPos, endPos, label, color,
 * trigger, radius, enabled}} - into importable route groups.
 * <p>
 * Detection is structural: every entry must be an object with an {@code area} and a {@code blockPos}.
 * <p>
 * Imported groups are always static lists with manual gradients.
 */
final class OdinWaypointImporter {
    /**
     * Odin island ids mapped to the closest Waypointer zone.
     */
    static final Map<String, String> ISLANDS = Map.ofEntries(
            Map.entry("SinglePlayer", Zone.PRIVATE_WORLD.id()),
            Map.entry("PrivateIsland", "private_island"),
            Map.entry("Garden", "garden"),
            Map.entry("SpiderDen", "spiders_den"),
            Map.entry("CrimsonIsle", "crimson_isle"),
            Map.entry("TheEnd", "the_end"),
            Map.entry("GoldMine", "gold_mine"),
            Map.entry("DeepCaverns", "deep_caverns"),
            Map.entry("DwarvenMines", "dwarven_mines"),
            Map.entry("CrystalHollows", "crystal_hollows"),
            Map.entry("FarmingIsland", "the_farming_isles"),
            Map.entry("ThePark", "the_park"),
            Map.entry("DungeonHub", "dungeon_hub"),
            Map.entry("Hub", "hub"),
            Map.entry("DarkAuction", "dark_auction"),
            Map.entry("JerryWorkshop", "winter"),
            Map.entry("Mineshaft", "mineshaft_unknown"),
            Map.entry("Rift", "rift"),
            Map.entry("BackwaterBayou", "backwater_bayou"),
            Map.entry("MoongladeMarsh", "galatea"),
            Map.entry("LotusAtoll", "lotus_atoll"),
            Map.entry("TorrhusCanyon", "torrhus_canyon"),
            Map.entry("Safari", "safari"));

    /**
     * Display names for island tokens; tokens missing here, such as Garden, Hub, Mineshaft and
     * Safari, are used verbatim by routeName.
     */
    private static final Map<String, String> ISLAND_LABELS = Map.ofEntries(
            Map.entry("SinglePlayer", "Singleplayer"),
            Map.entry("PrivateIsland", "Private Island"),
            Map.entry("SpiderDen", "Spider's Den"),
            Map.entry("CrimsonIsle", "Crimson Isle"),
            Map.entry("TheEnd", "The End"),
            Map.entry("GoldMine", "Gold Mine"),
            Map.entry("DeepCaverns", "Deep Caverns"),
            Map.entry("DwarvenMines", "Dwarven Mines"),
            Map.entry("CrystalHollows", "Crystal Hollows"),
            Map.entry("FarmingIsland", "The Farming Islands"),
            Map.entry("ThePark", "The Park"),
            Map.entry("DungeonHub", "Dungeon Hub"),
            Map.entry("DarkAuction", "Dark Auction"),
            Map.entry("JerryWorkshop", "Jerry's Workshop"),
            Map.entry("Rift", "The Rift"),
            Map.entry("BackwaterBayou", "Backwater Bayou"),
            Map.entry("MoongladeMarsh", "Moonglade Marsh"),
            Map.entry("LotusAtoll", "Lotus Atoll"),
            Map.entry("TorrhusCanyon", "Torrhus Canyon"));

    private OdinWaypointImporter() {
    }

    /**
     * Rejects on the first element that is not an object or lacks a primitive area or an object
     * blockPos; an empty array returns false because any is never set.
     */
    static boolean looksLikeExport(JsonArray json) {
        boolean any = false;
        for (JsonElement element : json) {
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has("area") || !object.get("area").isJsonPrimitive()
                    || !object.has("blockPos") || !object.get("blockPos").isJsonObject()) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * An element that is not an object or has no area makes this throw, so callers are expected to
     * pass only arrays accepted by looksLikeExport. Groups are created lazily per stripped area
     * token, and entries rejected by waypoint never create one.
     */
    static List<WaypointGroup> decode(JsonArray json) {
        Map<String, WaypointGroup> byArea = new LinkedHashMap<>();
        for (JsonElement element : json) {
            JsonObject object = element.getAsJsonObject();
            Waypoint waypoint = waypoint(object);
            if (waypoint == null) {
                continue;
            }
            String area = object.get("area").getAsString().strip();
            byArea.computeIfAbsent(area, key -> {
                WaypointGroup group = WaypointGroup.create(routeName(key), zone(key));
                group.setLoadMode(WaypointGroup.LoadMode.STATIC);
                group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
                return group;
            }).add(waypoint);
        }
        List<WaypointGroup> groups = new ArrayList<>();
        for (WaypointGroup group : byArea.values()) {
            if (!group.isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Returns null, which skips the entry, when blockPos is unusable or a block coordinate is not
     * representable; a missing or malformed endPos falls back to blockPos.
     */
    private static Waypoint waypoint(JsonObject object) {
        double[] start = vector(object.get("blockPos"));
        if (start == null) {
            return null;
        }
        double[] end = object.has("endPos") ? vector(object.get("endPos")) : null;
        if (end == null) {
            end = start;
        }
        // x and z take the floored midpoint of the box and y its floored bottom; e.g. blockPos
        // (10,64,-3) with endPos (11,65,-2) gives x=floor(10.5)=10, y=64, z=floor(-2.5)=-3,
        // undoing the exporter's unit box.
        int x = (int) Math.floor((Math.min(start[0], end[0]) + Math.max(start[0], end[0])) / 2);
        int y = (int) Math.floor(Math.min(start[1], end[1]));
        int z = (int) Math.floor((Math.min(start[2], end[2]) + Math.max(start[2], end[2])) / 2);
        if (!Waypoint.isRepresentableBlockCoordinate(x)
                || !Waypoint.isRepresentableBlockCoordinate(y)
                || !Waypoint.isRepresentableBlockCoordinate(z)) {
            return null;
        }

        // Every '§' becomes '&', not only those before a formatting-code character.
        String label = string(object, "label").replace('§', '&');
        int color = color(string(object, "color"));
        double radius = 0;
        // A positive radius is clamped to 0.5..100, e.g. 0.2 becomes 0.5 and 250 becomes 100;
        // zero, negative or non-numeric values leave it at 0.
        if (object.has("radius") && object.get("radius").isJsonPrimitive()) {
            try {
                double odinRadius = object.get("radius").getAsDouble();
                if (odinRadius > 0) {
                    radius = Math.max(0.5, Math.min(100, odinRadius));
                }
            } catch (RuntimeException ignored) {
                // Radius stays at zero.
            }
        }
        // Enabled unless a primitive enabled member reads as false; a missing or non-primitive
        // member counts as enabled.
        boolean enabled = !object.has("enabled") || !object.get("enabled").isJsonPrimitive()
                || object.get("enabled").getAsBoolean();
        // 1048576 is the disabled flag.
        return new Waypoint(x, y, z, WaypointCodec.Options.sanitizeLabel(label), color,
                enabled ? 0 : 1048576, radius);
    }

    /**
     * Null for a non-object, a missing or non-numeric axis (caught as RuntimeException) or any NaN
     * or infinite component.
     */
    private static double[] vector(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        try {
            double x = object.get("x").getAsDouble();
            double y = object.get("y").getAsDouble();
            double z = object.get("z").getAsDouble();
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) ? new double[] {x, y, z} : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Accepts an optional '#' and then 6 or 8 hex digits; only the first six are parsed as RGB and
     * any trailing alpha is dropped, e.g. "#FF3400FF" gives 0xFF3400.
     */
    private static int color(String value) {
        String hex = value.startsWith("#") ? value.substring(1) : value;
        // Malformed colours fall back to the default waypoint colour.
        if (hex.length() != 8 && hex.length() != 6) {
            return 0x4FE05A;
        }
        try {
            return Integer.parseInt(hex.substring(0, 6), 16);
        } catch (NumberFormatException exception) {
            return 0x4FE05A;
        }
    }

    /**
     * Missing, JSON null and non-primitive members all read as an empty string.
     */
    private static String string(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null || !element.isJsonPrimitive() ? "" : element.getAsString();
    }

    /**
     * Unknown island names and tokens that are neither islands, kuudra nor floors map to the
     * unknown zone; every floor token, phase tokens included, becomes the normal dungeon_fN zone.
     */
    static String zone(String area) {
        if (area.startsWith("ISLAND_")) {
            String zone = ISLANDS.get(area.substring("ISLAND_".length()));
            return zone == null ? Zone.UNKNOWN.id() : zone;
        }
        if (area.startsWith("KUUDRA_")) {
            return "kuudra";
        }
        int floor = floor(area);
        if (floor > 0) {
            return "dungeon_f" + floor;
        }
        return Zone.UNKNOWN.id();
    }

    /**
     * Maps any Odin dungeon-floor token ({@code FLOOR_5}, {@code F5_TERMINALS}, ...) to its number.
     */
    private static int floor(String area) {
        // Takes the text after FLOOR_, or between a leading F and the first underscore when that
        // underscore is at index 2 or later; e.g. F7_TERMINALS gives 7, FLOOR_3 gives 3, while
        // FOO_X and F_X fail to parse and, like values outside 1..7, give -1.
        String number = area.startsWith("FLOOR_")
                ? area.substring("FLOOR_".length())
                : area.startsWith("F") && area.indexOf('_') > 1
                ? area.substring(1, area.indexOf('_')) : "";
        try {
            int value = Integer.parseInt(number);
            return value >= 1 && value <= 7 ? value : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * KUUDRA_T3 becomes "Kuudra T3" and FLOOR_5 becomes "F5 / M5 Boss". Other floor tokens
     * capitalise the part after the underscore, e.g. F7_TERMINALS gives "F7 Terminals". Anything
     * else is used as is, with a fixed name when empty.
     */
    static String routeName(String area) {
        if (area.startsWith("ISLAND_")) {
            String island = area.substring("ISLAND_".length());
            return ISLAND_LABELS.getOrDefault(island, island);
        }
        if (area.startsWith("KUUDRA_")) {
            return "Kuudra " + area.substring("KUUDRA_".length());
        }
        if (area.startsWith("FLOOR_")) {
            String floor = area.substring("FLOOR_".length());
            return "F" + floor + " / M" + floor + " Boss";
        }
        int floor = floor(area);
        if (floor > 0) {
            String tail = area.substring(area.indexOf('_') + 1).toLowerCase(Locale.ROOT);
            return "F" + floor + " " + Character.toUpperCase(tail.charAt(0)) + tail.substring(1);
        }
        return area.isEmpty() ? "Odin waypoints" : area;
    }
}
