/*
 * Builds a reflective table that maps each whitelisted style property name to a getter and setter
 * pair on WaypointerConfig, and uses it to read, validate, write and layer named styles held as
 * maps from names to strings. Layers are applied in this order: preferred style, zone style
 * (family, then the specific zone), route preset, route override, then the waypoint override. Each
 * later layer overwrites earlier values property by property. Resolved configs are unsaved copies
 * cached at three levels: zone keys by zone id, GroupStyles per config and group, and full layer
 * stacks per config. GroupStyles entries are checked for staleness by config identity,
 * styleGeneration and the group's style fields. Most caches are cleared all at once at a size cap,
 * while the per-waypoint map simply stops growing.
 */
package dev.altevo.skyme.features.waypointer.config;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointPaint;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructureZones;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Applies whitelisted named-style values to a runtime config snapshot. */
public final class WaypointStyles {

    /**
     * Property name of the paint code; it is also in the whitelist, and applyProperty checks its
     * value against known paint codes.
     */
    public static final String PAINT = "waypointPaint";
    private WaypointStyles() {}

    /**
     * A getter and setter resolved once at class load, so later calls only invoke them.
     */
    private record Property(Method getter, Method setter) {}

    /**
     * Built during class initialisation, so a listed name without a matching public getter and
     * setter makes the class fail to load.
     */
    private static final Map<String, Property> PROPERTIES = properties();

    private static Map<String, Property> properties() {
        Map<String, Property> values = new LinkedHashMap<>();
        for (var name : List.of(
                "defaultWaypointColor", "tracerColor", "matchTracerToWaypointColor", "tracerOpacity",
                "tracerThickness", "waypointOutlineThickness", "waypointMarkerScale", "waypointOutlineOpacity",
                "matchWaypointOutlineToWaypointColor", "waypointOutlineColor", "beaconOpacity",
                "showWaypointNames", "numberUnnamedWaypoints", "showWaypointDistances", "showRouteProgress",
                "labelScale", "labelOpacity", "waypointSkipFadeMs", "scaleWaypointTextWithDistance",
                "matchWaypointTextToWaypointColor", "labelTextColor", "labelColorForAllText",
                "colorSequenceWaypointsByRole", "sequencePreviousWaypointColor",
                "sequenceCurrentWaypointColor", "sequenceNextWaypointColor", "showTracer",
                "dimSequenceContextWaypoints", "hideTracerOnStaticRoutes",
                "hideWaypointsNearPlayer", "hideWaypointsNearRadius",
                "hideWaypointLabelsNearPlayer", "hideWaypointLabelsNearRadius",
                "showLabels", "labelMaxDistance", "showRouteLines", "useEtherwarpHeight",
                "lineOfSightOnly", "routeLineColor", "showLabelBackdrop",
                "showLabelTextShadow", "maxStaticWaypointRenderDistance", "labelHeightOffset", "boxStyle",
                "beaconBeamMode", "beaconBeamExtendsBelowWaypoint", "useBeaconBeamTextures",
                "routeMinRenderDistance", "routeMaxRenderDistance", "routeLineWidth", "routeLineOpacity",
                "beaconWidthScale", "beaconMotionSpeed", "tracerCenterGap", "labelBackdropOpacity",
                "labelDetailDistance", "completedWaypointOpacity", "currentWaypointOpacity",
                "upcomingWaypointOpacity", "sequenceContextOpacity", "routeLineDashed",
                "tracerEdgeArrow", "labelShowRouteName", "labelShowCoordinates",
                "labelDetailOnDemand", "preventLabelOverlap", "showWaypointRoleBadge",
                "waypointIcon", PAINT
        )) {
            try {
                Method getter = WaypointerConfig.class.getMethod(name);
                // Derives the setter name by capitalising the first letter, e.g. "tracerColor"
                // becomes "setTracerColor".
                String setterName = "set" + Character.toUpperCase(name.charAt(0))
                        + name.substring(1);
                // The setter must take exactly the getter's return type; applyProperty relies on
                // this when it converts the string value.
                Method setter = WaypointerConfig.class.getMethod(setterName, getter.getReturnType());
                values.put(name, new Property(getter, setter));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
        // Map.copyOf makes the table immutable but does not keep insertion order, so iterating
        // PROPERTIES does not follow the list above.
        return Map.copyOf(values);
    }

    /**
     * The set is backed by the immutable table, so callers cannot change the whitelist through it.
     */
    public static Set<String> supportedProperties() {
        return PROPERTIES.keySet();
    }

    /**
     * Snapshots every whitelisted property as a string via String.valueOf, so a null String getter
     * result is stored as "null".
     */
    public static WaypointStyle capture(WaypointerConfig config) {
        Map<String, String> values = new LinkedHashMap<>();
        PROPERTIES.forEach((name, property) -> {
            try {
                values.put(name, String.valueOf(property.getter().invoke(config)));
            } catch (ReflectiveOperationException e) {
                // The getters were resolved as public methods at load time, so a reflective
                // failure here is treated as a program error rather than bad input.
                throw new IllegalStateException(e);
            }
        });
        return new WaypointStyle(values);
    }

    public static String valueOf(WaypointerConfig config, String name) {
        Property property = PROPERTIES.get(name);
        // Returns null, not an exception, for a name outside the whitelist or a missing config.
        if (property == null || config == null) return null;
        try {
            return String.valueOf(property.getter().invoke(config));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keyed by the raw zone id before canonicalisation, so different spellings of one zone get
     * separate entries with equal key lists.
     */
    private static final Map<String, List<String>> ZONE_KEYS = new ConcurrentHashMap<>();
    private static final int MAX_CACHED_GROUPS = 4096;
    private static final int MAX_CACHED_POINT_STYLES = 256;
    private static final int NO_COLOR = -1;


    /** General (parent) then specific style keys, so the specific layer wins per property. */
    public static List<String> zoneKeys(String zoneId) {
        // A null or blank id yields no keys, which makes zoneStyle return the empty style.
        if (zoneId == null || zoneId.isBlank()) return List.of();
        var cached = ZONE_KEYS.get(zoneId);
        if (cached != null) return cached;
        var keys = computeZoneKeys(zoneId);
        // Clears everything at 512 entries; any id evicted this way is simply recomputed on its
        // next lookup.
        if (ZONE_KEYS.size() >= 512) ZONE_KEYS.clear();
        ZONE_KEYS.put(zoneId, keys);
        return keys;
    }

    private static List<String> computeZoneKeys(String zoneId) {
        // Canonicalize first so both family detection and the exact key use the canonical form.
        String zone = Zone.canonicalId(zoneId);
        String family = zoneFamily(zone);
        // A zone that is its own family, or that has no family, gets a single key; e.g. "dungeon"
        // gives ["dungeon"], while a canonical "dungeon_f7" gives ["dungeon", "dungeon_f7"].
        if (family == null || family.equals(zone)) return List.of(zone);
        return List.of(family, zone);
    }

    static String zoneFamily(String zone) {
        // Checks run in order, so a mineshaft match wins before the dungeon and crystal hollows
        // tests are reached.
        if (Zone.isSpecificMineshaftZone(zone) || zone.startsWith("mineshaft")) return "mineshaft";
        if (zone.equals("dungeon") || zone.startsWith("dungeon_f") || zone.startsWith("dungeon_m")
                || DungeonRoomData.entry(zone) != null) return "dungeon";
        if (CrystalHollowsStructureZones.isStructureZone(zone)) return "crystal_hollows";
        return null;
    }

    /**
     * Merges the family style under the specific one; e.g. family {tracerColor=1, showTracer=true}
     * and specific {tracerColor=2} give {tracerColor=2, showTracer=true}. When either side is
     * empty, the other is returned as is without copying.
     */
    public static WaypointStyle zoneStyle(WaypointerConfig config, String zoneId) {
        List<String> keys = zoneKeys(zoneId);
        if (keys.isEmpty()) return WaypointStyle.EMPTY;
        var general = config.zoneStyle(keys.getFirst());
        if (keys.size() == 1) return general;
        var specific = config.zoneStyle(keys.getLast());
        if (general.isEmpty()) return specific;
        if (specific.isEmpty()) return general;
        var merged = new LinkedHashMap<>(general.values());
        merged.putAll(specific.values());
        return new WaypointStyle(merged);
    }

    /** Resolves the config with the style, zone, route preset, route override and waypoint layers applied. */
    public static WaypointerConfig resolve(
            WaypointerConfig config,
            WaypointGroup group,
            Waypoint waypoint
    ) {
        // A config flagged as a resolved snapshot is returned unchanged, so resolving its result
        // again does not reapply the layers.
        if (config.resolvedStyleSnapshot) return config;
        // Without a group, only the preferred style and the waypoint override can apply, and the
        // GroupStyles cache is bypassed.
        if (group == null) return resolveLayers(config, null, waypoint);
        GroupStyles groupStyles = groupStyles(config, group);
        WaypointStyle pointOverride = waypoint == null ? WaypointStyle.EMPTY
                : waypoint.styleOverride();
        // Waypoints without their own override all share the group's single resolved config.
        if (pointOverride.isEmpty()) return groupStyles.resolved;
        // The per-group map is keyed only by the waypoint override, because GroupStyles already
        // fixes every layer beneath it.
        var cached = groupStyles.points.get(pointOverride);
        if (cached != null) return cached;
        WaypointerConfig resolved = resolveLayers(config, group, waypoint);
        // Once 256 distinct overrides are cached for a group, further results are still returned
        // but no longer stored.
        if (groupStyles.points.size() < MAX_CACHED_POINT_STYLES) {
            groupStyles.points.put(pointOverride, resolved);
        }
        return resolved;
    }

    /**
     * Snapshot of a group's style inputs against one config, plus the resolved config and
     * inherited colour derived from them.
     */
    static final class GroupStyles {
        private final WaypointerConfig base;
        private final int generation;
        private final WaypointStyle route;
        private final String presetId;
        private final String zoneId;
        private final WaypointerConfig resolved;
        private final int color;
        private final Map<WaypointStyle, WaypointerConfig> points = new ConcurrentHashMap<>();

        private GroupStyles(WaypointerConfig base, WaypointGroup group) {
            this.base = base;
            // Records the config's style generation so that a later change to styleGeneration
            // makes matches fail and forces a rebuild.
            generation = base.styleGeneration;
            route = group.styleOverride();
            presetId = group.stylePresetId();
            zoneId = group.zoneId();
            resolved = resolveLayers(base, group, null);
            // Folds defaultWaypointColor through the layers in the same order as resolveLayers,
            // except the waypoint layer: each layer that sets it replaces the running value, and
            // NO_COLOR remains if none does.
            int inherited = styleColor(base.namedStyle(base.preferredStyleId()), NO_COLOR);
            inherited = styleColor(zoneStyle(base, zoneId), inherited);
            inherited = styleColor(base.namedStyle(presetId), inherited);
            color = styleColor(route, inherited);
        }

        private boolean matches(WaypointerConfig config, WaypointGroup group) {
            // The route override is compared by reference, so an equal but newly created override
            // instance still causes a rebuild.
            return base == config
                    && generation == config.styleGeneration
                    && route == group.styleOverride()
                    && presetId.equals(group.stylePresetId())
                    && zoneId.equals(group.zoneId());
        }
    }

    private static GroupStyles groupStyles(WaypointerConfig config, WaypointGroup group) {
        // Tries the group's own cache slot first, which avoids the map lookup when the same config
        // resolves the group repeatedly.
        if (group.resolvedStyleCache() instanceof GroupStyles cached
                && cached.matches(config, group)) {
            return cached;
        }
        GroupStyles cached = config.groupStyles.get(group);
        if (cached == null || !cached.matches(config, group)) {
            cached = new GroupStyles(config, group);
            // At 4096 groups the whole map is dropped rather than evicting single entries.
            if (config.groupStyles.size() >= MAX_CACHED_GROUPS) config.groupStyles.clear();
            config.groupStyles.put(group, cached);
        }
        // Stores the result on the group so the next call with this config hits the first check.
        group.setResolvedStyleCache(cached);
        return cached;
    }

    /** Returns the effective route color, or {@code -1} when no style sets one. */
    public static int routeColorOverride(WaypointerConfig config, WaypointGroup group) {
        // Returns NO_COLOR (-1) when no group-level layer sets defaultWaypointColor.
        return groupStyles(config, group).color;
    }

    private static WaypointerConfig resolveLayers(
            WaypointerConfig config,
            WaypointGroup group,
            Waypoint waypoint
    ) {
        WaypointStyle preferred = config.namedStyle(config.preferredStyleId());
        WaypointStyle zone = group == null ? WaypointStyle.EMPTY : zoneStyle(config, group.zoneId());
        WaypointStyle preset = group == null
                ? WaypointStyle.EMPTY
                : config.namedStyle(group.stylePresetId());
        WaypointStyle routeOverride = group == null ? WaypointStyle.EMPTY : group.styleOverride();
        WaypointStyle waypointOverride = waypoint == null ? WaypointStyle.EMPTY
                : waypoint.styleOverride();
        // With every layer empty the caller's own config is returned, not a copy.
        if (preferred.isEmpty() && zone.isEmpty() && preset.isEmpty()
                && routeOverride.isEmpty() && waypointOverride.isEmpty()) return config;
        // List position sets precedence, since each style is applied after the ones before it; the
        // list also serves as the cache key, so it depends on WaypointStyle equality.
        List<WaypointStyle> stack = List.of(
                preferred, zone, preset, routeOverride, waypointOverride
        );
        var cached = config.resolvedStyles.get(stack);
        if (cached != null) return cached;
        WaypointerConfig resolved = config.unsavedStyleCopy();
        // applyTo ignores whether each property was accepted, so invalid values in a layer are
        // skipped and the earlier value stays.
        for (WaypointStyle style : stack) applyTo(resolved, style);
        // This cache is also cleared all at once, at 1024 stacks.
        if (config.resolvedStyles.size() >= 1024) config.resolvedStyles.clear();
        config.resolvedStyles.put(stack, resolved);
        return resolved;
    }

    /** Same as {@link #preview(WaypointerConfig, WaypointStyle)}: returns a copy with the style applied. */
    public static WaypointerConfig apply(WaypointerConfig config, WaypointStyle style) {
        return preview(config, style);
    }

    /** The color a saved waypoint should render with, honoring every resolved layer. */
    public static int waypointColor(
            WaypointerConfig config,
            WaypointGroup group,
            Waypoint waypoint
    ) {
        // Without a waypoint, the colour comes straight from the config passed in, with no layers
        // applied.
        if (waypoint == null) return config.defaultWaypointColor();
        // The waypoint's own colour is the base; e.g. with no group colour and an override of
        // "16711680", the result is 0xFF0000.
        int fallback = waypoint.color();
        if (group == null) {
            // Without a group, only the preferred style can replace the waypoint's colour before
            // its own override does.
            fallback = styleColor(config.namedStyle(config.preferredStyleId()), fallback);
        } else {
            int color = groupStyles(config, group).color;
            if (color != NO_COLOR) fallback = color;
        }
        return styleColor(waypoint.styleOverride(), fallback);
    }

    private static int styleColor(WaypointStyle style, int fallback) {
        String raw = style.values().get("defaultWaypointColor");
        if (raw == null) return fallback;
        try {
            // Keeps the low 24 bits, so "-1" yields 0xFFFFFF rather than NO_COLOR; unparsable text
            // falls back to the previous colour.
            return Integer.parseInt(raw) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static WaypointerConfig preview(WaypointerConfig config, WaypointStyle style) {
        // Works on an unsaved copy, so the config passed in is never modified.
        WaypointerConfig preview = config.unsavedStyleCopy();
        applyTo(preview, style);
        return preview;
    }

    public static void applyTo(WaypointerConfig config, WaypointStyle style) {
        if (style == null) return;
        // Unknown names and rejected values are skipped silently because applyProperty's result is
        // discarded.
        style.values().forEach((name, value) -> applyProperty(config, name, value));
    }

    /** Drops unknown or malformed settings and preserves only complete, valid assignments. */
    public static WaypointStyle normalize(WaypointStyle style) {
        if (style == null || style.isEmpty()) return WaypointStyle.EMPTY;
        // A fresh config serves only as a target to test each value by applying it; it is then
        // discarded.
        WaypointerConfig probe = new WaypointerConfig();
        Map<String, String> valid = new LinkedHashMap<>();
        style.values().forEach((name, value) -> {
            if (!applyProperty(probe, name, value)) return;
            // Stores the original string rather than the converted value, so the text round-trips
            // unchanged.
            valid.put(name, value);
        });
        return new WaypointStyle(valid);
    }

    public static WaypointStyle normalizeKeepingUnknown(WaypointStyle style) {
        if (style == null || style.isEmpty()) return WaypointStyle.EMPTY;
        WaypointerConfig probe = new WaypointerConfig();
        Map<String, String> valid = new LinkedHashMap<>();
        style.values().forEach((name, value) -> {
            // Whitelisted names are kept only if their value applies. Other names are dropped if
            // they match a public no-argument method on WaypointerConfig, and kept otherwise.
            if (PROPERTIES.containsKey(name)
                    ? !applyProperty(probe, name, value)
                    : isOtherSetting(name)) return;
            valid.put(name, value);
        });
        // Returns the shared empty style when nothing survives.
        return valid.isEmpty() ? WaypointStyle.EMPTY : new WaypointStyle(valid);
    }

    private static boolean isOtherSetting(String name) {
        try {
            // getMethod also finds public methods inherited from Object, so names such as
            // "toString" count as other settings and are dropped.
            WaypointerConfig.class.getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Counts style-relevant settings without instantiating a probe config. */
    public static int setCount(WaypointStyle style) {
        // Counts whitelisted names only and does not check that their values would parse.
        if (style == null) return 0;
        int count = 0;
        for (String name : style.values().keySet()) {
            if (PROPERTIES.containsKey(name)) count++;
        }
        return count;
    }

    private static boolean applyProperty(WaypointerConfig config, String name, String value) {
        Property property = PROPERTIES.get(name);
        if (property == null) return false;
        try {
            Class<?> type = property.getter().getReturnType();
            Object converted;
            if (type == boolean.class) {
                // Only the exact lowercase "true" and "false" are accepted, whereas
                // Boolean.parseBoolean alone would turn any other text into false.
                if (!value.equals("true") && !value.equals("false")) return false;
                converted = Boolean.parseBoolean(value);
            }
            else if (type == double.class) {
                double number = Double.parseDouble(value);
                // "NaN" and "Infinity" parse successfully but are rejected here.
                if (!Double.isFinite(number)) return false;
                converted = number;
            }
            else if (type == int.class) converted = Integer.parseInt(value);
            else if (type == String.class) {
                // Unknown paint codes are rejected rather than stored.
                if (PAINT.equals(name) && !value.isEmpty()
                        && WaypointPaint.fromCode(value) == null) return false;
                // For the paint property an empty string is accepted and stored.
                converted = value;
            }
            else if (type.isEnum()) converted = enumValue(type, value);
            else return false;
            // An exception thrown by the setter itself arrives wrapped in
            // InvocationTargetException and is rethrown below, rather than reported as a bad
            // value.
            property.setter().invoke(config, converted);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(Class<?> type, String value) {
        // The value must match an enum constant's name exactly, including case.
        return Enum.valueOf((Class<? extends Enum>) type, value);
    }
}
