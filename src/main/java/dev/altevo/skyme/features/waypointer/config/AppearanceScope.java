package dev.altevo.skyme.features.waypointer.config;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One place's appearance, with everything behind it.
 *
 * <p>Each scope reads and writes one style. Values it does not set fall back to its parent
 * layers, applied in order on top of the {@link #base base} config, and every level can
 * tell which layer a value came from.
 *
 * <p>A value equal to the inherited one is removed rather than written down, so the scope
 * keeps following the levels above it.
 */
public final class AppearanceScope {
    public enum Level {
        GLOBAL,
        ZONE,
        ROUTE,
        WAYPOINT,
        SAVED_STYLE
    }

    /**
     * One layer a value can be read from, together with where it sits.
     */
    public record Layer(Level level, String key, WaypointStyle style) {}

    private final Level level;
    private final String key;
    private final WaypointerConfig base;
    private final Supplier<WaypointStyle> reader;
    private final Consumer<WaypointStyle> writer;
    private final Supplier<List<Layer>> parents;

    private AppearanceScope(Level level, String key, WaypointerConfig base,
                            Supplier<WaypointStyle> reader, Consumer<WaypointStyle> writer,
                            Supplier<List<Layer>> parents) {
        this.level = level;
        this.key = key;
        this.base = Objects.requireNonNull(base);
        this.reader = reader;
        this.writer = writer;
        this.parents = parents;
    }

    public static AppearanceScope zone(WaypointerConfig config, String zoneKey) {
        // The parents supplier runs on every parents() call, so layers always reflect the current
        // config.
        return new AppearanceScope(Level.ZONE, zoneKey, config,
            () -> config.zoneStyle(zoneKey), value -> config.setZoneStyle(zoneKey, value), () -> {
                List<Layer> parents = new ArrayList<>();
                addPreferred(config, parents);
                // Only the zone's ancestors sit underneath it; stop at the zone itself.
                for (String ancestor : WaypointStyles.zoneKeys(zoneKey)) {
                    if (ancestor.equals(zoneKey)) {
                        break;
                    }
                    parents.add(new Layer(Level.ZONE, ancestor, config.zoneStyle(ancestor)));
                }
                return parents;
            });
    }

    public static AppearanceScope route(WaypointerConfig config, WaypointGroup group,
                                        Consumer<WaypointStyle> writer) {
        // styleOverride may return null; style() turns that into EMPTY.
        return new AppearanceScope(Level.ROUTE, group.id(), config,
            group::styleOverride, writer, () -> routeParents(config, group));
    }

    public static AppearanceScope waypoint(WaypointerConfig config, WaypointGroup group, int index,
                                           Consumer<WaypointStyle> writer) {
        // A key such as "groupId#3"; an index outside the group reads as EMPTY rather than
        // throwing.
        return new AppearanceScope(Level.WAYPOINT, group.id() + "#" + index, config,
            () -> index >= 0 && index < group.size() ? group.get(index).styleOverride() : WaypointStyle.EMPTY,
            writer, () -> {
                // The route's own override goes last, so it beats every zone and saved style
                // beneath a waypoint.
                List<Layer> parents = routeParents(config, group);
                parents.add(new Layer(Level.ROUTE, group.id(), group.styleOverride()));
                return parents;
            });
    }

    private static List<Layer> routeParents(WaypointerConfig config, WaypointGroup group) {
        List<Layer> parents = new ArrayList<>();
        addPreferred(config, parents);
        // The route's zone and its ancestors, then the route's saved style if it has one.
        for (String ancestor : WaypointStyles.zoneKeys(group.zoneId())) {
            parents.add(new Layer(Level.ZONE, ancestor, config.zoneStyle(ancestor)));
        }
        String preset = group.stylePresetId();
        // A null or blank preset id adds no layer.
        if (preset != null && !preset.isBlank()) {
            parents.add(new Layer(Level.SAVED_STYLE, preset, config.namedStyle(preset)));
        }
        return parents;
    }

    /**
     * Called first, so the preferred saved style is the most general layer and any zone or route
     * value overrides it.
     */
    private static void addPreferred(WaypointerConfig config, List<Layer> into) {
        String preferred = config.preferredStyleId();
        // preferredStyleId must not be null here, since isBlank is called on it directly.
        if (!preferred.isBlank()) {
            into.add(new Layer(Level.SAVED_STYLE, preferred, config.namedStyle(preferred)));
        }
    }

    public Level level() {
        return level;
    }

    /** Key within the level's store — a zone key, a group id, or a group id + "#index". */
    public String key() {
        return key;
    }

    /**
     * The underlying config.
     */
    public WaypointerConfig base() {
        return base;
    }

    /** This level's own style, never {@code null}. */
    public WaypointStyle style() {
        WaypointStyle value = reader.get();
        return value != null ? value : WaypointStyle.EMPTY;
    }

    /**
     * Overlay layers beneath this level, most general first, starting with the preferred
     * named style.
     */
    public List<Layer> parents() {
        return parents.get();
    }

    public int count() {
        return WaypointStyles.setCount(style());
    }

    public boolean isSetHere(String key) {
        // Keys outside supportedProperties never count as set, even when stored in the style.
        return WaypointStyles.supportedProperties().contains(key) && style().values().containsKey(key);
    }

    /**
     * The most specific layer holding this value, or {@code null} when no parent layer sets
     * it. Parents run general -> specific, so walk backwards.
     */
    public Layer source(String key) {
        List<Layer> parents = parents();
        // This scope's own style is not checked, only the parents.
        for (int i = parents.size() - 1; i >= 0; i--) {
            if (parents.get(i).style().values().containsKey(key)) return parents.get(i);
        }
        return null;
    }

    /**
     * What this level falls back to: a copy of the base config with every parent layer applied.
     */
    public WaypointerConfig inherited() {
        // Works on a copy so applying layers never alters base; layers are applied in list order,
        // later ones winning.
        WaypointerConfig resolved = base.unsavedStyleCopy();
        for (Layer layer : parents()) {
            WaypointStyles.applyTo(resolved, layer.style());
        }
        return resolved;
    }

    /** The whole resolved style, including this level. */
    public WaypointerConfig effective() {
        WaypointerConfig resolved = inherited();
        WaypointStyles.applyTo(resolved, style());
        return resolved;
    }

    /** The value this level inherits for one property. */
    public String inheritedValue(String key) {
        return WaypointStyles.valueOf(inherited(), key);
    }

    /**
     * Capture this property from the given config. Capturing a value the scope already
     * inherits does not write it - it removes it, so the scope keeps tracking the level above.
     */
    public void capture(WaypointerConfig live, String key) {
        String value = WaypointStyles.valueOf(live, key);
        // A null value means the config has nothing for this key, so nothing is written.
        if (value == null) {
            return;
        }
        // Storing an equal value would pin it; removing it lets later parent changes show through
        // here.
        if (value.equals(inheritedValue(key))) {
            inherit(key);
        } else {
            write(style().with(key, value));
        }
    }

    /** Remove one property so this level follows what is above it again. */
    public void inherit(String key) {
        WaypointStyle current = style();
        // Skips the write when the key is absent, so caches are not invalidated for nothing.
        if (current.values().containsKey(key)) {
            write(current.without(key));
        }
    }

    /** Forget every appearance property here, keeping anything the owner stores alongside. */
    public void clear() {
        Map<String, String> remaining = new LinkedHashMap<>(style().values());
        // Only appearance keys are removed; any other entries the owner keeps survive.
        remaining.keySet().removeAll(WaypointStyles.supportedProperties());
        write(remaining.isEmpty() ? WaypointStyle.EMPTY : new WaypointStyle(remaining));
    }

    private void write(WaypointStyle next) {
        // An empty style is always stored as the EMPTY constant.
        writer.accept(next.isEmpty() ? WaypointStyle.EMPTY : next);
        // Resolved styles may depend on this scope, so drop any cached ones.
        base.invalidateResolvedStyles();
    }
}
