/*
 * Holds one catalogue entry, with nulls replaced in the constructor: a missing title falls back to
 * the key, missing texts become empty, and tags become an immutable list.
 */
package dev.altevo.skyme.features.waypointer.catalog;

import java.util.List;
import java.util.Locale;

/**
 * One route pack offered by the route catalogue: its key and version, what the list shows about
 * it, and its share string.
 */
public record CatalogRouteSummary(String key, int version, String title, String zoneId, long downloads,
        String updatedAt, boolean publisherVerified, List<String> tags, String payload) {
    public CatalogRouteSummary {
        title = title == null ? key : title;
        updatedAt = updatedAt == null ? "" : updatedAt;
        tags = tags == null ? List.of() : List.copyOf(tags);
        payload = payload == null ? "" : payload;
    }

    public boolean hasTag(String tag) {
        // The match ignores case, so "Mining" finds a stored "mining".
        return tags.stream().anyMatch(own -> own.equalsIgnoreCase(tag.toLowerCase(Locale.ROOT)));
    }
}
