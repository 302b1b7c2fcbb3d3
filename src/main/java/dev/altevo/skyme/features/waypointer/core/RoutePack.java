/*
 * Immutable pack identity that validates itself on construction. A blank id, or one longer than 80
 * characters after trimming, throws. The name is cleaned to a single line and capped at 64
 * characters.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.UUID;

/** Pack identity. Catalog ids are prefixed with {@code catalog:}. */
public record RoutePack(String id, String name) {
    public static final int MAX_NAME_LENGTH = 64;

    public RoutePack {
        String trimmed = id == null ? "" : id.strip();
        if (trimmed.isEmpty() || trimmed.length() > 80) throw new IllegalArgumentException("Invalid route pack id");
        String cleanName = SafeText.line(name);
        // Stripping after the cut drops whitespace exposed at the cut point, so the name can end
        // up shorter than 64 characters.
        if (cleanName.length() > MAX_NAME_LENGTH) cleanName = cleanName.substring(0, MAX_NAME_LENGTH).strip();
        id = trimmed;
        name = cleanName;
    }

    public static RoutePack fresh(String name) { return new RoutePack(UUID.randomUUID().toString(), name); }

    /**
     * The 8-character prefix counts toward the 80-character id limit, so a key longer than 72
     * characters throws.
     */
    public static RoutePack catalog(String key, String name) { return new RoutePack("catalog:" + key, name); }
}
