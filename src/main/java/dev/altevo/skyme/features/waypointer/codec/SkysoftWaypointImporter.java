/*
 * Converts Skysoft waypoint JSON into SkyME waypoint groups, either from a prefixed base64-gzip
 * share or from a bare library object. decodeShare unwraps and checks the share envelope, then
 * passes its payload to decodeJson, which enforces size limits and builds each group through
 * readGroup. readGroup maps group and point fields onto load mode, colors, radii, style overrides
 * and snapped coordinates. The typed accessors at the bottom throw IllegalArgumentException on a
 * malformed value, so one bad field aborts the whole import. Library version 1 or 2 changes only
 * how styles are read.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;
import dev.altevo.skyme.features.waypointer.core.Zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lossy imports from Skysoft waypoint data into SkyME's library model.
 * Compressed Skysoft shares wrap a library payload in an envelope; unwrapped libraries are read directly.
 * Group names, routes, islands, styles, colors, and enabled states are preserved where SkyME has equivalents;
 * missing colors, radii, and styles use fixed import values.
 */
final class SkysoftWaypointImporter {
    /**
     * decodeShare drops this many leading characters without comparing them, so its input must
     * already begin with this prefix.
     */
    static final String PREFIX = "SKYSOFT:";
    /**
     * Serves both as the fallback group color and as a marker: a group whose color equals it,
     * whether absent or given explicitly, gets a per-point gradient instead of one flat color.
     */
    private static final int DEFAULT_COLOR = 0x45A3FF;

    private SkysoftWaypointImporter() {}

    static WaypointImporter.ImportResult decodeShare(String input) {
        final String json;
        try {
            json = WaypointImporter.decodeBase64Gzip(input.substring(PREFIX.length()));
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid Skysoft compressed share", exception);
        }
        JsonObject envelope = object(WaypointImporter.parseBoundedJson(json));
        // integer() rejects a missing key, so formatVersion and schemaVersion must both be present
        // as whole numbers.
        if (integer(envelope, "formatVersion") != 1) throw new IllegalArgumentException("unsupported Skysoft share format version");
        if (!"waypoints".equals(string(envelope, "type", ""))) throw new IllegalArgumentException("Skysoft share does not contain waypoints");
        int schema = integer(envelope, "schemaVersion");
        checkVersion(schema);
        // The payload is a JSON document stored as a string inside the envelope, so it is parsed a
        // second time; decodeJson then checks the library's own version separately from
        // schemaVersion.
        return decodeJson(object(WaypointImporter.parseBoundedJson(string(envelope, "payload", ""))));
    }

    /**
     * An empty groups array counts as a library here, although decodeJson later rejects it for
     * having no waypoints; otherwise at least one group object must carry a points key.
     */
    static boolean looksLikeLibrary(JsonElement root) {
        if (!root.isJsonObject()) return false;
        JsonObject object = root.getAsJsonObject();
        if (!object.has("version") || !object.has("groups") || !object.get("groups").isJsonArray()) return false;
        JsonArray groups = object.getAsJsonArray("groups");
        return groups.isEmpty() || groups.asList().stream()
                .anyMatch(group -> group.isJsonObject() && group.getAsJsonObject().has("points"));
    }

    /**
     * Limits are 256 groups, 20000 points per group and 50000 points in total, each checked before
     * that group is read.
     */
    static WaypointImporter.ImportResult decodeJson(JsonObject library) {
        int version = integer(library, "version");
        checkVersion(version);
        JsonArray inputGroups = array(library, "groups");
        if (inputGroups.size() > 256) throw new IllegalArgumentException("Skysoft library has too many groups");
        List<WaypointGroup> groups = new ArrayList<>();
        int total = 0;
        for (JsonElement groupElement : inputGroups) {
            JsonObject group = object(groupElement);
            JsonArray points = array(group, "points");
            // The running total includes the current group before the check, so three groups of
            // 20000 points fail on the third (60000 > 50000).
            total += points.size();
            if (points.size() > 20000 || total > 50000)
                throw new IllegalArgumentException("Skysoft library has too many waypoints");
            groups.add(readGroup(group, points, version));
        }
        // Groups that are present but all have empty points lists also land here.
        if (total == 0) throw new IllegalArgumentException("Skysoft library contains no waypoints");
        return new WaypointImporter.ImportResult(WaypointImporter.Source.SKYSOFT, groups, "");
    }

    private static WaypointGroup readGroup(JsonObject source, JsonArray pointsJson, int version) {
        WaypointGroup group = WaypointGroup.create(WaypointCodec.Options.sanitizeLabel(string(source, "name", "Imported Skysoft route")),
                zone(string(source, "island", "unknown")));
        // The route flag picks sequence loading, and only sequence groups can show route lines
        // below.
        boolean sequence = bool(source, "route", false);
        group.setLoadMode(sequence ? WaypointGroup.LoadMode.SEQUENCE : WaypointGroup.LoadMode.STATIC);
        group.setEnabled(bool(source, "enabled", true));
        group.setSkipAheadEnabled(bool(source, "skipAhead", false));
        // Groups default to radius 3.0, while points without a radius get 0.0.
        group.setDefaultRadius(radius(source, 3.0D));
        group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
        int groupColor = color(source, DEFAULT_COLOR);
        group.setStaticColor(groupColor);
        boolean filled = bool(source, "filled", false);
        // A group without style data behaves as MARKER; points pass null so that, without their
        // own styles, they keep the group override.
        Set<String> groupStyles = styles(source, version, Set.of("MARKER"));
        group.setStyleOverride(displayStyle(groupStyles, filled)
                .with("showRouteLines", group.loadMode() == WaypointGroup.LoadMode.SEQUENCE && bool(source, "lines", true))
                .with("colorSequenceWaypointsByRole", false));

        List<Waypoint> points = new ArrayList<>(pointsJson.size());
        for (int index = 0; index < pointsJson.size(); index++) {
            JsonObject point = object(pointsJson.get(index));
            // For a three-point default-colored group, index 1 gets 0x229CDF from defaultColor; a
            // custom group color is shared by every point unless a point sets its own.
            int color = groupColor == DEFAULT_COLOR ? defaultColor(index, pointsJson.size()) : groupColor;
            // Disabled waypoints carry flag bit 20
            int flags = bool(point, "enabled", true) ? 0 : 0x100000;
            // Name, color, flags, radius and the three snapped coordinates come from the JSON; the
            // other constructor arguments are fixed.
            Waypoint waypoint = new Waypoint(0, 0, 0,
                    WaypointCodec.Options.sanitizeLabel(string(point, "name", "")), color(point, color), flags,
                    radius(point, 0.0D), 0, 0L, precise(point, "x"), precise(point, "y"), precise(point, "z"));
            Set<String> pointStyles = styles(point, version, null);
            // Point overrides reuse the group's filled flag, since points have no filled field of
            // their own.
            if (pointStyles != null) waypoint = waypoint.withStyleOverride(displayStyle(pointStyles, filled));
            points.add(waypoint);
        }
        group.addAll(points);
        return group;
    }

    private static Set<String> styles(JsonObject object, int version, Set<String> defaultStyles) {
        // Version 1 allows only a single style string, and BEACON there also implies MARKER, so
        // {"style":"BEACON"} yields MARKER and BEACON.
        if (version == 1) {
            if (object.has("styles")) throw new IllegalArgumentException("combined Skysoft styles require version 2");
            if (!object.has("style")) return defaultStyles;
            String style = checkedStyle(string(object, "style", ""));
            return style.equals("BEACON") ? Set.of("MARKER", "BEACON") : Set.of(style);
        }
        // In version 2 an empty styles array yields an empty set, not the default, which renders
        // with outline opacity 0 and beams off.
        if (!object.has("styles")) return defaultStyles;
        Set<String> styles = new HashSet<>();
        for (JsonElement element : array(object, "styles")) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
                throw new IllegalArgumentException("Skysoft styles must be text");
            if (!styles.add(checkedStyle(element.getAsString())))
                throw new IllegalArgumentException("Skysoft styles must be unique");
        }
        return styles;
    }

    /** Runtime boxes/beams are approximations, not pixel-for-pixel Skysoft replicas. */
    private static WaypointStyle displayStyle(Set<String> styles, boolean filled) {
        // BLOCK implies a visible outline even when MARKER is not listed.
        boolean block = styles.contains("BLOCK");
        boolean marker = block || styles.contains("MARKER");
        boolean beacon = styles.contains("BEACON");
        return WaypointStyle.EMPTY
                .with("boxStyle", block && filled ? "FILLED_OUTLINED" : "OUTLINED")
                .with("waypointMarkerScale", block ? 1.0D : 0.25D)
                .with("waypointOutlineOpacity", marker ? 1.0D : 0.0D)
                .with("matchWaypointOutlineToWaypointColor", true)
                .with("beaconOpacity", block && filled ? 0.18823529411764706D : 1.0D)
                .with("beaconBeamMode", beacon ? "ALL_VISIBLE" : "OFF")
                .with("useBeaconBeamTextures", false)
                .with("beaconBeamExtendsBelowWaypoint", false)
                .with("beaconWidthScale", 0.1D);
    }

    private static String checkedStyle(String style) {
        return switch (style) {
            case "MARKER", "BLOCK", "BEACON" -> style;
            default -> throw new IllegalArgumentException("unsupported Skysoft style " + style);
        };
    }

    private static int color(JsonObject object, int defaultColor) {
        // Only the low 24 bits are kept, so -12213249 (0xFF45A3FF) becomes 0x45A3FF and, on a
        // group, triggers the gradient.
        return object.has("color") ? integer(object, "color") & 0xFF_FFFF : defaultColor;
    }

    /** Linear per-channel gradient across the group's points. */
    private static int defaultColor(int index, int size) {
        // Size 1 divides by 1, giving percent 0 and the start color; each channel is truncated by
        // the int cast.
        float percent = index / (float) Math.max(1, size - 1);
        int rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int start = (0x1A87C4 >> shift) & 0xFF;
            int end = (0x2BB1FB >> shift) & 0xFF;
            // Per channel, start + (end - start) * percent at percent 0.5: blue 196 to 251 gives
            // 223, green 135 to 177 gives 156, red 26 to 43 gives 34, so 0x229CDF.
            rgb |= (int) (start + (end - start) * percent) << shift;
        }
        return rgb;
    }

    private static String zone(String value) {
        // Matching is case-insensitive; names not listed go through
        // WaypointImporter.normalizeZone.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "dungeons", "catacombs" -> Zone.UNKNOWN.id();
            case "private_islands" -> "private_island";
            case "the_rift" -> "rift";
            case "the_farming_islands" -> "the_farming_isles";
            case "glacite_mineshafts" -> "mineshaft_unknown";
            case "jerrys_workshop" -> "winter";
            default -> WaypointImporter.normalizeZone(value);
        };
    }

    private static void checkVersion(int version) {
        // Only versions 1 and 2 are accepted, for both the share schema and the library.
        if (version < 1 || version > 2) throw new IllegalArgumentException("unsupported Skysoft waypoint version " + version);
    }

    /** Offsets the coordinate by half a block before snapping to sixteenths. */
    private static int precise(JsonObject object, String field) {
        // A missing coordinate reads as NaN and fails the finite check, so x, y and z are all
        // required and limited to ±30,000,000.
        double value = number(object, field, Double.NaN);
        if (!Double.isFinite(value) || Math.abs(value) > 30_000_000) throw new IllegalArgumentException("Skysoft coordinate is missing or out of range");
        // For example, x = 10 is passed as 10.5 to the sixteenth snapping.
        return Waypoint.snapToPreciseSixteenths(value + 0.5D);
    }

    private static double radius(JsonObject object, double defaultValue) {
        // The 0.25 to 32.0 range, both ends included, is checked only when radius is present; the
        // default bypasses it.
        if (!object.has("radius")) return defaultValue;
        double radius = number(object, "radius", defaultValue);
        if (radius < 0.25D || radius > 32.0D) throw new IllegalArgumentException("invalid Skysoft radius");
        return radius;
    }

    private static JsonObject object(JsonElement element) {
        if (element == null || !element.isJsonObject()) throw new IllegalArgumentException("Skysoft entry must be an object");
        return element.getAsJsonObject();
    }

    private static JsonArray array(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray()) throw new IllegalArgumentException("Skysoft " + key + " must be a list");
        return object.getAsJsonArray(key);
    }

    private static String string(JsonObject object, String key, String fallback) {
        // Each accessor returns the fallback only for an absent key; a present key of the wrong
        // JSON type throws.
        if (!object.has(key)) return fallback;
        JsonElement value = object.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("Skysoft " + key + " must be text");
        return value.getAsString();
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        if (!object.has(key)) return fallback;
        JsonElement value = object.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Skysoft " + key + " must be boolean");
        return value.getAsBoolean();
    }

    private static double number(JsonObject object, String key, double fallback) {
        if (!object.has(key)) return fallback;
        JsonElement value = object.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Skysoft " + key + " must be numeric");
        double result = value.getAsDouble();
        // Gson can read a very large numeric literal as infinity, which is rejected here.
        if (!Double.isFinite(result)) throw new IllegalArgumentException("Skysoft " + key + " must be finite");
        return result;
    }

    private static int integer(JsonObject object, String key) {
        // The call only checks that any present value is numeric; an absent key passes it with
        // NaN, so the next line turns absence into the same 32-bit integer error.
        number(object, key, Double.NaN);
        try {
            if (!object.has(key)) throw new ArithmeticException();
            // intValueExact accepts 2.0 as 2 but rejects 1.5 and values outside the int range.
            return object.get(key).getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Skysoft " + key + " must be a 32-bit integer", exception);
        }
    }
}
