/*
 * Converts waypoint route groups into one of two external text formats chosen by encode. When
 * every group is a dungeon room, waypoints are collected into a JSON object keyed by room name,
 * gzipped and Base64-encoded. When no group is a room, a plain JSON array is written with one
 * entry per waypoint for each area token of its zone. Both paths share the label and color
 * helpers, which follow the Options flags. The zone-to-area table is the importer's ISLANDS map
 * reversed, so island ids match in both directions.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomCatalogEntry;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes Odin's two interchange formats from Waypointer route groups.
 * <p>
 * Room groups become a "room waypoint pack": a {@code packName -> [waypoint]} object GZIP-compressed and
 * Base64-encoded. Other groups become an "area waypoint" list - a plain JSON array of
 * {@code {area, blockPos, endPos, label, color, trigger, radius, enabled}} entries.
 * <p>
 * {@link #encode} routes to whichever format the groups amount to, refusing to mix the two in one file.
 */
final class OdinWaypointExporter {
    /**
     * Filled once in the static initializer, e.g. zone "garden" maps to "ISLAND_Garden".
     */
    private static final Map<String, String> AREA_BY_ZONE = new HashMap<>();
    /**
     * One zone can fan out to several area tokens, and areaWaypoints writes each waypoint once per
     * token, so a kuudra group of 3 waypoints yields 15 entries.
     */
    private static final List<String> KUUDRA_TIERS =
            List.of("KUUDRA_T1", "KUUDRA_T2", "KUUDRA_T3", "KUUDRA_T4", "KUUDRA_T5");
    private static final List<String> F6_PHASES = List.of("F6_TERRACOTTAS", "F6_GIANTS", "F6_CLEARED");
    private static final List<String> F7_PHASES =
            List.of("F7_MAXOR", "F7_STORM", "F7_TERMINALS", "F7_GOLDOR", "F7_NECRON", "F7_CLEARED");
    /**
     * Upper bound for an exported radius; larger custom radii are clamped to it.
     */
    private static final double MAX_RADIUS = 10;

    static {
        OdinWaypointImporter.ISLANDS.forEach((island, zone) -> AREA_BY_ZONE.put(zone, "ISLAND_" + island));
    }

    private OdinWaypointExporter() {
    }

    /**
     * The format choice is all-or-nothing: every group a room builds the pack, no room builds the
     * area list, and any mix throws. The empty check must come first, since with no groups 0 rooms
     * would equal 0 groups and select the pack.
     */
    static String encode(List<WaypointGroup> groups, WaypointCodec.Options options) {
        if (groups.isEmpty()) {
            throw new IllegalArgumentException("Nothing to export");
        }
        long roomGroups = groups.stream().filter(OdinWaypointExporter::isRoom).count();
        if (roomGroups == groups.size()) {
            return roomPack(groups, options);
        }
        if (roomGroups > 0) {
            throw new IllegalArgumentException("Odin keeps dungeon room waypoints apart from island waypoints; "
                    + "export them separately");
        }
        return areaWaypoints(groups, options);
    }

    /**
     * A group is a room when its route kind is DUNGEON or its zone id has a room catalog entry.
     */
    static boolean isRoom(WaypointGroup group) {
        return group.routeKind() == WaypointGroup.RouteKind.DUNGEON
                || DungeonRoomData.entry(group.zoneId()) != null;
    }

    /**
     * Groups resolving to the same room name share one JsonArray, so their waypoints are
     * concatenated in group order; the LinkedHashMap keeps first-seen room order in the output
     * object.
     */
    private static String roomPack(List<WaypointGroup> groups, WaypointCodec.Options options) {
        Map<String, JsonArray> byRoom = new LinkedHashMap<>();
        for (WaypointGroup group : groups) {
            JsonArray entries = byRoom.computeIfAbsent(roomName(group), key -> new JsonArray());
            for (Waypoint waypoint : group.waypoints()) {
                JsonObject roomWaypoint = new JsonObject();
                JsonObject blockPos = new JsonObject();
                blockPos.addProperty("x", waypoint.x());
                blockPos.addProperty("y", waypoint.y());
                blockPos.addProperty("z", waypoint.z());
                roomWaypoint.add("blockPos", blockPos);
                roomWaypoint.addProperty("color", color(waypoint, options));
                roomWaypoint.addProperty("filled", false);
                roomWaypoint.addProperty("depth", false);
                // Every room waypoint gets the same unit box from 0 to 1 on each axis; radii are
                // not written in this format.
                JsonObject aabb = new JsonObject();
                aabb.addProperty("minX", 0.0);
                aabb.addProperty("minY", 0.0);
                aabb.addProperty("minZ", 0.0);
                aabb.addProperty("maxX", 1.0);
                aabb.addProperty("maxY", 1.0);
                aabb.addProperty("maxZ", 1.0);
                roomWaypoint.add("aabb", aabb);
                String label = label(waypoint, options);
                // Title and type are left out entirely rather than written as empty or null.
                if (!label.isEmpty()) {
                    roomWaypoint.addProperty("title", label);
                }
                String type = roomWaypointType(waypoint);
                if (type != null) {
                    roomWaypoint.addProperty("type", type);
                }
                entries.add(roomWaypoint);
            }
        }
        JsonObject pack = new JsonObject();
        byRoom.forEach(pack::add);
        // Standard, not URL-safe, Base64 over the gzipped UTF-8 JSON text.
        return Base64.getEncoder().encodeToString(gzip(pack.toString()));
    }

    /**
     * Name precedence is the catalog display name, then the stripped group name, then the raw zone
     * id when the name is blank.
     */
    private static String roomName(WaypointGroup group) {
        DungeonRoomCatalogEntry entry = DungeonRoomData.entry(group.zoneId());
        if (entry != null) {
            return entry.displayName();
        }
        String name = group.name().strip();
        return name.isEmpty() ? group.zoneId() : name;
    }

    /**
     * Flag 8192 is tested first, so a waypoint carrying it and a secret flag is typed ETHERWARP;
     * null means no type member is written.
     */
    static String roomWaypointType(Waypoint waypoint) {
        if (waypoint.hasFlag(8192)) {
            return "ETHERWARP";
        }
        // Any of the three secret flags marks the waypoint as a secret.
        if (waypoint.hasFlag(4096)
                || waypoint.hasFlag(262144)
                || waypoint.hasFlag(524288)) {
            return "SECRET";
        }
        return null;
    }

    private static String areaWaypoints(List<WaypointGroup> groups, WaypointCodec.Options options) {
        JsonArray entries = new JsonArray();
        for (WaypointGroup group : groups) {
            // A zone with no area tokens aborts the whole export, and the message names that zone.
            List<String> areas = areas(group.zoneId());
            if (areas.isEmpty()) {
                throw new IllegalArgumentException("Odin does not recognize the "
                        + Zone.fromId(group.zoneId()).displayName() + " zone; use Waypointer export instead");
            }
            boolean sequenced = group.loadMode() == WaypointGroup.LoadMode.SEQUENCE;
            for (String area : areas) {
                // The ordinal restarts for each area token and counts every waypoint, named or
                // not, so in a sequenced route whose second waypoint is named the unnamed third is
                // still labelled "3".
                int ordinal = 0;
                for (Waypoint waypoint : group.waypoints()) {
                    ordinal++;
                    String label = label(waypoint, options);
                    if (label.isEmpty() && sequenced) {
                        label = Integer.toString(ordinal);
                    }
                    entries.add(areaWaypoint(area, waypoint, label, options));
                }
            }
        }
        return entries.toString();
    }

    private static JsonObject areaWaypoint(String area, Waypoint waypoint, String label, WaypointCodec.Options options) {
        JsonObject entry = new JsonObject();
        entry.addProperty("area", area);
        // With a radius the area collapses to one point (endPos equals blockPos); otherwise endPos
        // is the opposite block corner, e.g. (10,64,-3) gives (11,65,-2). The importer turns both
        // shapes back into the same block.
        boolean hasRadius = options.includeRadii && waypoint.customRadius() > 0;
        entry.add("blockPos", vector(waypoint.x(), waypoint.y(), waypoint.z()));
        entry.add("endPos", hasRadius
                ? vector(waypoint.x(), waypoint.y(), waypoint.z())
                : vector(waypoint.x() + 1, waypoint.y() + 1, waypoint.z() + 1));
        entry.addProperty("label", label);
        entry.addProperty("color", color(waypoint, options));
        entry.addProperty("trigger", "VISUAL");
        if (hasRadius) {
            // Clamped and narrowed to float, e.g. a custom radius of 25 is written as 10.0.
            entry.addProperty("radius", (float) Math.min(MAX_RADIUS, waypoint.customRadius()));
        }
        entry.addProperty("enabled", !waypoint.isDisabled());
        return entry;
    }

    /**
     * Canonicalises the zone id, then tries the island table, any mineshaft zone, kuudra's five
     * tiers and dungeon floors; master floors map to the same tokens as normal floors. An empty
     * list means the zone is unsupported.
     */
    static List<String> areas(String zoneId) {
        String zone = Zone.canonicalId(zoneId);
        String island = AREA_BY_ZONE.get(zone);
        if (island != null) {
            return List.of(island);
        }
        if (zone.startsWith("mineshaft")) {
            return List.of("ISLAND_Mineshaft");
        }
        if (zone.equals("kuudra")) {
            return KUUDRA_TIERS;
        }
        // Only ten-character ids qualify, so the floor is the single last character; e.g.
        // dungeon_m6 yields F6_PHASES, while dungeon_f0 or a non-digit falls through to the empty
        // list.
        if (zone.length() == "dungeon_f1".length() && (zone.startsWith("dungeon_f")
                || zone.startsWith("dungeon_m"))) {
            int floor = zone.charAt(zone.length() - 1) - '0';
            if (floor >= 1 && floor <= 5) {
                return List.of("FLOOR_" + floor);
            }
            if (floor == 6) {
                return F6_PHASES;
            }
            if (floor == 7) {
                return F7_PHASES;
            }
        }
        return List.of();
    }

    /**
     * Area-format coordinates are written as doubles, unlike the integer blockPos members of the
     * room pack.
     */
    private static JsonObject vector(int x, int y, int z) {
        JsonObject vector = new JsonObject();
        vector.addProperty("x", (double) x);
        vector.addProperty("y", (double) y);
        vector.addProperty("z", (double) z);
        return vector;
    }

    /**
     * Empty when names are excluded or the waypoint has none. An '&' directly before a
     * formatting-code character becomes '§', e.g. "&aStart" becomes "§aStart"; other ampersands
     * stay.
     */
    private static String label(Waypoint waypoint, WaypointCodec.Options options) {
        return options.includeNames && waypoint.hasName()
                ? waypoint.name().replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "§") : "";
    }

    private static String color(Waypoint waypoint, WaypointCodec.Options options) {
        // Falls back to the default waypoint colour when colours are not exported.
        int rgb = options.includeColors ? waypoint.color() & 0xFFFFFF : 0x4FE05A;
        return String.format(Locale.ROOT, "#%06XFF", rgb);
    }

    /**
     * The bytes are read only after the try block because the GZIP trailer is written when the
     * stream closes.
     */
    private static byte[] gzip(String json) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException("Odin export failed", exception);
        }
        return out.toByteArray();
    }
}
