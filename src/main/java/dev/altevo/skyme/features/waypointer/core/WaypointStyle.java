/*
 * Holds an immutable set of string style settings for a waypoint. The constructor screens every
 * entry, and with and without build a new instance through that constructor instead of changing
 * this one.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.LinkedHashMap;
import java.util.Map;

public record WaypointStyle(Map<String, String> values) {
    public static final WaypointStyle EMPTY = new WaypointStyle(Map.of());
    public static final String PAINT_KEY = "waypointPaint";
    private static final int MAX_VALUE_LENGTH = 128;
    private static final int MAX_PAINT_LENGTH = 2_048;

    public WaypointStyle(final Map<String, String> values) {
        final var normalized = new LinkedHashMap<String, String>();
        if (values != null) {
            values.forEach((rawKey, rawValue) -> {
                // The paint entry may hold up to 2,048 characters, while every other value is
                // capped at 128.
                final int maxValueLength = PAINT_KEY.equals(rawKey) ? MAX_PAINT_LENGTH : MAX_VALUE_LENGTH;
                // Entries failing any check are dropped silently. Once 128 entries are kept, later
                // ones are skipped, so which ones survive depends on the input map's iteration
                // order.
                if (rawKey != null
                        && rawValue != null
                        && rawKey.length() <= 80
                        && rawValue.length() <= maxValueLength
                        && normalized.size() < 128) {
                    normalized.put(rawKey, rawValue);
                }
            });
        }
        // Map.copyOf gives no guaranteed iteration order, so the insertion order gathered above is
        // not kept.
        this.values = Map.copyOf(normalized);
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    public WaypointStyle with(final String key, final Object value) {
        if (value == null) {
            // A null value means remove the key.
            return this.without(key);
        }
        final var updated = new LinkedHashMap<>(this.values);
        // The value is stored as its String.valueOf text, so 3 becomes "3". An over-long result is
        // dropped by the constructor without any error.
        updated.put(key, String.valueOf(value));
        return new WaypointStyle(updated);
    }

    public WaypointStyle without(final String key) {
        if (!this.values.containsKey(key)) {
            return this;
        }
        final var updated = new LinkedHashMap<>(this.values);
        updated.remove(key);
        // Removing the last key returns the shared EMPTY instance.
        return updated.isEmpty() ? EMPTY : new WaypointStyle(updated);
    }
}
