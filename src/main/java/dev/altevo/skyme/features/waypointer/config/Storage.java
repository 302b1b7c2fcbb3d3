/*
 * Persists Waypointer's settings and its route library as pretty-printed JSON under the Fabric
 * config folder, and turns routes into share JSON and back. Settings go through Gson in one step,
 * while routes are built by hand. routeToShareJson writes the portable fields, routeToJson adds
 * identity, visibility and progress on top, and readRoute is the reader behind both routeFromJson
 * and routeFromShareJson. Every reader uses the small helpers at the end, which fall back to a
 * default instead of throwing when a field is missing or has the wrong JSON type. Every write goes
 * through the private writeJson, which writes a temporary file and then moves it over the target.
 */
package dev.altevo.skyme.features.waypointer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.waypointer.Waypointer;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RouteFolder;
import dev.altevo.skyme.features.waypointer.core.RoutePack;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointPaint;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;
import dev.altevo.skyme.features.waypointer.core.Zone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads and writes Waypointer's files under {@code config/skyme/waypoints}, and converts routes to
 * and from the share JSON the codecs carry. Runtime-only and temporary routes are never saved.
 */
public final class Storage {
    /**
     * One shared instance for both files; HTML escaping is off, so characters such as < > & = '
     * stay literal in route names and style values instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    static final String CONFIG_FILE = "config.json";
    static final String ROUTES_FILE = "routes.json";

    /**
     * Only static members; never instantiated.
     */
    private Storage() {}

    public static Path directory() {
        // Resolved on every call from Fabric's current config directory; nothing is cached.
        return FabricLoader.getInstance().getConfigDir().resolve(Waypointer.CONFIG_DIR);
    }

    // ---- settings

    public static WaypointerConfig loadConfig() {
        // readJson gives null for a missing, empty or unparsable file, so any of those cases
        // starts from a fresh default config.
        WaypointerConfig config = readJson(directory().resolve(CONFIG_FILE), WaypointerConfig.class);
        if (config == null) config = new WaypointerConfig();
        // Runs on both paths, so a parsed config and a fresh one leave here in the same repaired
        // state.
        config.afterLoad();
        return config;
    }

    public static void saveConfig(WaypointerConfig config) {
        // Gson skips transient fields by default, so the style caches, styleGeneration and
        // resolvedStyleSnapshot never reach config.json.
        writeJson(directory().resolve(CONFIG_FILE), GSON.toJson(config));
    }

    /** Reads a JSON file into a settings object; null when it is missing or unreadable. */
    public static <T> T readJson(Path file, Class<T> type) {
        // A missing file returns null quietly; only a file that exists but fails to read or parse
        // is logged.
        if (!Files.isRegularFile(file)) return null;
        try {
            // Gson returns null for an empty file, which callers treat the same as a missing one.
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
        } catch (IOException | RuntimeException e) {
            // Parse errors arrive as RuntimeException, such as Gson's JsonSyntaxException; only
            // the message is logged and the caller gets null.
            Waypointer.LOGGER.warn("Couldn't read {}: {}", file, e.getMessage());
            return null;
        }
    }

    public static void writeJson(Path file, Object value) {
        // A String is taken as JSON that is already serialized and is written unchanged; any other
        // value is serialized with GSON first. Because the String overload is private, outside
        // callers always come in here.
        writeJson(file, value instanceof String text ? text : GSON.toJson(value));
    }

    private static void writeJson(Path file, String json) {
        try {
            // Creating the parent directories first lets the very first save work on a fresh
            // install.
            Files.createDirectories(file.getParent());
            // Written beside the file and moved over it, so a crash never leaves half a file.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            // If the write or the move fails, the old file at the target path is left as it was
            // and the failure is only logged.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Callers get no signal that the save failed.
            Waypointer.LOGGER.warn("Couldn't write {}: {}", file, e.getMessage());
        }
    }

    // ---- route library

    /** Loads the saved routes and folders into the manager. */
    public static void loadRoutes(ActiveGroupManager manager) {
        // The lists start empty, so a missing or unreadable file still ends in manager.load with
        // whatever was read, possibly nothing.
        Path file = directory().resolve(ROUTES_FILE);
        List<WaypointGroup> groups = new ArrayList<>();
        List<RouteFolder> folders = new ArrayList<>();
        if (Files.isRegularFile(file)) {
            try {
                // The top level must be a JSON object; anything else throws here and is logged
                // below, before any route is read.
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // Each route has its own try, so one bad entry is skipped and the rest still load.
                for (JsonElement element : array(root, "routes")) {
                    try {
                        groups.add(routeFromJson(element.getAsJsonObject()));
                    } catch (RuntimeException e) {
                        Waypointer.LOGGER.warn("Skipped an unreadable saved route: {}", e.getMessage());
                    }
                }
                // Folder entries have no per-entry try: a malformed folder stops the remaining
                // folders, but the routes already read are kept.
                for (JsonElement element : array(root, "folders")) {
                    JsonObject object = element.getAsJsonObject();
                    List<String> members = new ArrayList<>();
                    // Members are route ids as strings, in the order they were saved.
                    for (JsonElement member : array(object, "routes")) members.add(member.getAsString());
                    // A folder with no id gets a random UUID, so it has a different id on every
                    // load until the file is written again.
                    RouteFolder folder = new RouteFolder(string(object, "id", java.util.UUID.randomUUID().toString()),
                            string(object, "name", ""), string(object, "zone", Zone.UNKNOWN.id()),
                            integer(object, "color", 0xFFFFFF), members);
                    // The collapsed flag is written only when true, so false is the right default
                    // here.
                    folder.setCollapsed(bool(object, "collapsed", false));
                    folders.add(folder);
                }
            } catch (IOException | RuntimeException e) {
                Waypointer.LOGGER.warn("Couldn't read {}: {}", file, e.getMessage());
            }
        }
        // Reached on every path, including after a logged failure.
        manager.load(groups, folders, Map.of());
    }

    public static void saveRoutes(ActiveGroupManager manager) {
        JsonObject root = new JsonObject();
        JsonArray routes = new JsonArray();
        for (WaypointGroup group : manager.allGroups()) {
            // Routes that are only kept at runtime and temporary routes are left out of the file.
            if (!group.runtimeOnly() && !group.temp()) routes.add(routeToJson(group));
        }
        root.add("routes", routes);
        JsonArray folders = new JsonArray();
        for (RouteFolder folder : manager.folders()) {
            if (folder.runtimeOnly()) continue;
            JsonObject object = new JsonObject();
            object.addProperty("id", folder.id());
            object.addProperty("name", folder.name());
            object.addProperty("zone", folder.zoneId());
            object.addProperty("color", folder.color());
            if (folder.collapsed()) object.addProperty("collapsed", true);
            JsonArray members = new JsonArray();
            // Folder members are written as plain id strings, in the folder's own order.
            folder.groups().forEach(members::add);
            object.add("routes", members);
            folders.add(object);
        }
        root.add("folders", folders);
        // A String is passed, so writeJson writes it as it is and does not serialize it a second
        // time.
        writeJson(directory().resolve(ROUTES_FILE), GSON.toJson(root));
    }

    /** The saved form: the share form plus the route's identity, visibility and progress. */
    static JsonObject routeToJson(WaypointGroup group) {
        JsonObject json = routeToShareJson(group);
        // These fields are added after the share fields; routeFromJson reads them back with the
        // defaults enabled true and currentIndex 0.
        json.addProperty("id", group.id());
        json.addProperty("enabled", group.enabled());
        json.addProperty("currentIndex", group.currentIndex());
        // Enums are stored by constant name; a name no longer known reads back as
        // RadiusSource.DEFAULT through enumValue.
        json.addProperty("radiusSource", group.radiusSource().name());
        if (group.showAllWaypoints()) json.addProperty("showAllWaypoints", true);
        // The pack's id and name are nested under "pack"; a route without a pack has no such key
        // at all.
        if (group.routePack() != null) {
            JsonObject pack = new JsonObject();
            pack.addProperty("id", group.routePack().id());
            pack.addProperty("name", group.routePack().name());
            json.add("pack", pack);
        }
        return json;
    }

    static WaypointGroup routeFromJson(JsonObject json) {
        // Passing the saved id keeps the route's identity; a missing or non-primitive id gives
        // null, and readRoute then creates the route with a fresh id.
        WaypointGroup group = readRoute(json, string(json, "id", null));
        group.setEnabled(bool(json, "enabled", true));
        group.setCurrentIndex(integer(json, "currentIndex", 0));
        group.setRadiusSource(enumValue(WaypointGroup.RadiusSource.class, string(json, "radiusSource", null),
                WaypointGroup.RadiusSource.DEFAULT));
        group.setShowAllWaypoints(bool(json, "showAllWaypoints", false));
        // A "pack" that is absent or not an object leaves the route without a pack; an id or name
        // missing inside it becomes "".
        if (json.has("pack") && json.get("pack").isJsonObject()) {
            JsonObject pack = json.getAsJsonObject("pack");
            group.setRoutePack(new RoutePack(string(pack, "id", ""), string(pack, "name", "")));
        }
        return group;
    }

    // ---- share form

    /** The route as share JSON: its settings and waypoints, without identity or progress. */
    public static JsonObject routeToShareJson(WaypointGroup group) {
        JsonObject json = new JsonObject();
        json.addProperty("name", group.name());
        json.addProperty("zone", group.zoneId());
        json.addProperty("routeKind", group.routeKind().name());
        json.addProperty("loadMode", group.loadMode().name());
        json.addProperty("skipAheadEnabled", group.skipAheadEnabled());
        json.addProperty("defaultRadius", group.defaultRadius());
        // The empty optional fields are left out, and readRoute's defaults of "" and
        // WaypointStyle.EMPTY restore them.
        if (!group.icon().isEmpty()) json.addProperty("icon", group.icon());
        if (!group.stylePresetId().isEmpty()) json.addProperty("stylePresetId", group.stylePresetId());
        if (!group.styleOverride().isEmpty()) json.add("styleOverride", style(group.styleOverride()));
        json.addProperty("gradientMode", group.gradientMode().name());
        json.addProperty("staticColor", group.staticColor());
        json.addProperty("gradientStartColor", group.gradientStartColor());
        json.addProperty("gradientEndColor", group.gradientEndColor());
        // A null paint writes no key, so the reader passes null to WaypointPaint.fromCode.
        if (group.paint() != null) json.addProperty("paint", group.paint().toCode());
        json.addProperty("paintEnabled", group.paintEnabled());
        JsonArray manual = new JsonArray();
        // The manual colour list is always written, even when it is empty.
        group.manualColorSnapshot().forEach(manual::add);
        json.add("manualColors", manual);
        JsonArray points = new JsonArray();
        for (Waypoint waypoint : group.waypoints()) {
            JsonObject point = new JsonObject();
            // Block coordinates and precise coordinates are both written, so a reader that gets
            // both never derives one from the other.
            point.addProperty("x", waypoint.x());
            point.addProperty("y", waypoint.y());
            point.addProperty("z", waypoint.z());
            point.addProperty("preciseX", waypoint.preciseX());
            point.addProperty("preciseY", waypoint.preciseY());
            point.addProperty("preciseZ", waypoint.preciseZ());
            if (waypoint.hasName()) point.addProperty("name", waypoint.name());
            point.addProperty("color", waypoint.color());
            // Flags are written only when non-zero and the radius only when positive; on read both
            // default to 0.
            if (waypoint.flags() != 0) point.addProperty("flags", waypoint.flags());
            if (waypoint.customRadius() > 0) point.addProperty("radius", waypoint.customRadius());
            if (!waypoint.styleOverride().isEmpty()) point.add("styleOverride", style(waypoint.styleOverride()));
            points.add(point);
        }
        json.add("waypoints", points);
        return json;
    }

    /** A new route (with a fresh id) from share JSON. Missing fields take their defaults. */
    public static WaypointGroup routeFromShareJson(JsonObject json) {
        return readRoute(json, null);
    }

    private static WaypointGroup readRoute(JsonObject json, String id) {
        // A null id means a share import, which goes through WaypointGroup.create; a saved route
        // keeps the id it was given.
        WaypointGroup group = id == null
                ? WaypointGroup.create(string(json, "name", ""), string(json, "zone", Zone.UNKNOWN.id()))
                : new WaypointGroup(id, string(json, "name", ""), string(json, "zone", Zone.UNKNOWN.id()));
        group.setRouteKind(enumValue(WaypointGroup.RouteKind.class, string(json, "routeKind", null), WaypointGroup.RouteKind.REGULAR));
        group.setLoadMode(enumValue(WaypointGroup.LoadMode.class, string(json, "loadMode", null), WaypointGroup.LoadMode.SEQUENCE));
        group.setSkipAheadEnabled(bool(json, "skipAheadEnabled", false));
        group.setDefaultRadius(number(json, "defaultRadius", WaypointGroup.DEFAULT_RADIUS));
        group.setIcon(string(json, "icon", ""));
        group.setStylePresetId(string(json, "stylePresetId", ""));
        // A missing or non-object styleOverride turns into WaypointStyle.EMPTY in
        // style(JsonElement).
        group.setStyleOverride(style(json.get("styleOverride")));
        group.setStaticColor(integer(json, "staticColor", WaypointGroup.DEFAULT_STATIC_COLOR));
        group.setGradientStartColor(integer(json, "gradientStartColor", WaypointGroup.DEFAULT_GRADIENT_START));
        group.setGradientEndColor(integer(json, "gradientEndColor", WaypointGroup.DEFAULT_GRADIENT_END));
        group.setPaint(WaypointPaint.fromCode(string(json, "paint", null)));
        group.setPaintEnabled(bool(json, "paintEnabled", false));
        List<Waypoint> points = new ArrayList<>();
        for (JsonElement element : array(json, "waypoints")) {
            JsonObject point = element.getAsJsonObject();
            int x = integer(point, "x", 0);
            int y = integer(point, "y", 0);
            int z = integer(point, "z", 0);
            // When a precise value is absent, it is derived from the block value as v*16+8: x=10
            // gives 168 and x=-3 gives -40. An absent radius is 0.
            Waypoint waypoint = new Waypoint(x, y, z, string(point, "name", ""), integer(point, "color", WaypointGroup.DEFAULT_STATIC_COLOR),
                    integer(point, "flags", 0), number(point, "radius", 0), 0, 0L,
                    integer(point, "preciseX", x * 16 + 8), integer(point, "preciseY", y * 16 + 8), integer(point, "preciseZ", z * 16 + 8));
            // The per-waypoint style override is attached with withStyleOverride after the
            // waypoint is built.
            points.add(waypoint.withStyleOverride(style(point.get("styleOverride"))));
        }
        // The whole list is handed over in one call, after every point has been read.
        group.replaceWaypoints(points);
        List<Integer> manual = new ArrayList<>();
        // getAsInt throws on a manual colour that is not a number, which rejects the whole route;
        // loadRoutes catches that per route.
        for (JsonElement element : array(json, "manualColors")) manual.add(element.getAsInt());
        group.setManualColorSnapshot(manual);
        // The mode is set last, so it is not replaced while the colours are restored.
        group.setGradientMode(enumValue(WaypointGroup.GradientMode.class, string(json, "gradientMode", null), WaypointGroup.GradientMode.AUTO));
        return group;
    }

    private static JsonObject style(WaypointStyle style) {
        JsonObject json = new JsonObject();
        // Copying into a TreeMap sorts the keys, so the same style always writes the same JSON
        // whatever order its map holds.
        new java.util.TreeMap<>(style.values()).forEach(json::addProperty);
        return json;
    }

    private static WaypointStyle style(JsonElement element) {
        // Null or non-object input gives the shared EMPTY style.
        if (element == null || !element.isJsonObject()) return WaypointStyle.EMPTY;
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            // Only primitive values are kept, as strings: a number 2 becomes "2", and nested
            // objects, arrays and JSON nulls are dropped.
            if (entry.getValue().isJsonPrimitive()) values.put(entry.getKey(), entry.getValue().getAsString());
        }
        // An object whose values are all dropped also gives EMPTY rather than an empty style
        // object.
        return values.isEmpty() ? WaypointStyle.EMPTY : new WaypointStyle(values);
    }

    // ---- JSON helpers

    private static JsonArray array(JsonObject json, String key) {
        // A missing key or a non-array value gives an empty array, so callers' loops simply do
        // nothing.
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject json, String key, String fallback) {
        // Any primitive is accepted and turned into text: 5 gives "5" and true gives "true".
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        // Only JSON numbers count; a numeric string such as "5" is rejected and the fallback used.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsJsonPrimitive().isNumber()
                ? json.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsJsonPrimitive().isNumber()
                ? json.get(key).getAsDouble() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        // Only JSON booleans count; the string "true" gives the fallback.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsJsonPrimitive().isBoolean()
                ? json.get(key).getAsBoolean() : fallback;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        // The lookup matches the exact, case-sensitive constant name; null or an unknown name such
        // as "regular" gives the fallback.
        if (name == null) return fallback;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
