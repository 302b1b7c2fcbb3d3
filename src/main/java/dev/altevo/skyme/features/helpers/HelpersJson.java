/*
 * Typed, null-tolerant readers for Gson objects that return a caller-supplied fallback instead of
 * throwing. `object` returns null for a missing or non-object child, and every other reader
 * accepts a null parent, so nested lookups can be chained without checks.
 */
package dev.altevo.skyme.features.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

public final class HelpersJson {
    private HelpersJson() {
    }

    public static @Nullable JsonObject object(@Nullable JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }

        JsonElement element = parent.get(key);
        // Null also covers arrays, primitives and JSON null under the key.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static boolean bool(@Nullable JsonObject parent, String key, boolean fallback) {
        JsonElement element = parent == null ? null : parent.get(key);

        try {
            // Gson parses a non-boolean primitive's text, so the string "true" gives true while
            // the number 1 gives false.
            return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    public static int integer(@Nullable JsonObject parent, String key, int fallback) {
        JsonElement element = parent == null ? null : parent.get(key);

        try {
            // Text that is not a number makes Gson throw, which is caught and turned into the
            // fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    public static float floating(@Nullable JsonObject parent, String key, float fallback) {
        JsonElement element = parent == null ? null : parent.get(key);

        try {
            return element != null && element.isJsonPrimitive() ? element.getAsFloat() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String string(@Nullable JsonObject parent, String key, String fallback) {
        JsonElement element = parent == null ? null : parent.get(key);

        try {
            // Numbers and booleans are returned as their text, so 5 gives "5".
            return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    public static <E extends Enum<E>> E enumValue(@Nullable JsonObject parent, String key, E fallback) {
        // A missing key yields the fallback's own name, which the loop then matches back to the
        // fallback.
        String name = string(parent, key, fallback.name());
        // `getDeclaringClass` still finds all constants when the fallback is a constant with its
        // own body.
        for (E value : fallback.getDeclaringClass().getEnumConstants()) {
            // Matching ignores case, so "north" selects NORTH; a name with no match falls through
            // to the fallback.
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }

        return fallback;
    }
}
