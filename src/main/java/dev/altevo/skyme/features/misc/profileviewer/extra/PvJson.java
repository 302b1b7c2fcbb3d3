/*
 * Null-tolerant helpers that walk dot-separated paths through Gson objects and return a fallback,
 * null or an empty array instead of throwing when a segment is missing, null or of the wrong kind.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/** Null-safe path helpers over Hypixel profile JSON. */
public final class PvJson {
    private PvJson() {
    }

    /** Walks a dot-separated path; returns null if any segment is missing. */
    public static @Nullable JsonElement get(@Nullable JsonObject root, String path) {
        JsonElement element = root;
        // Splitting on dots means a key that itself contains a dot can't be addressed.
        for (String part : path.split("\\.")) {
            // A null root or any non-object segment along the path ends the walk with null.
            if (!(element instanceof JsonObject object)) return null;
            element = object.get(part);
        }
        // JSON null is treated the same as an absent key.
        return element == null || element.isJsonNull() ? null : element;
    }

    public static @Nullable JsonObject object(@Nullable JsonObject root, String path) {
        return get(root, path) instanceof JsonObject object ? object : null;
    }

    public static JsonArray array(@Nullable JsonObject root, String path) {
        // Returning a new empty array lets callers iterate or call size() without a null check.
        return get(root, path) instanceof JsonArray array ? array : new JsonArray();
    }

    public static long getLong(@Nullable JsonObject root, String path, long fallback) {
        try {
            JsonElement element = get(root, path);
            // Non-primitive values give the fallback, and the catch also maps unparsable strings
            // to it.
            return element == null || !element.isJsonPrimitive() ? fallback : element.getAsLong();
        } catch (Exception e) {
            return fallback;
        }
    }

    public static double getDouble(@Nullable JsonObject root, String path, double fallback) {
        try {
            JsonElement element = get(root, path);
            return element == null || !element.isJsonPrimitive() ? fallback : element.getAsDouble();
        } catch (Exception e) {
            return fallback;
        }
    }

    public static @Nullable String getString(@Nullable JsonObject root, String path) {
        JsonElement element = get(root, path);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    public static boolean has(@Nullable JsonObject root, String path) {
        return get(root, path) != null;
    }
}
