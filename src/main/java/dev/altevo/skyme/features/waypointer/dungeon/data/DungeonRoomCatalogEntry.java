/*
 * Pairs a room's normalized id with its display name. normalizeId is how every room name, from the
 * catalogue or from a match, becomes an id.
 */
package dev.altevo.skyme.features.waypointer.dungeon.data;

import java.util.Locale;

/** A dungeon room known by id (the normalized form of its name), with the name shown for it. */
public record DungeonRoomCatalogEntry(String id, String displayName) {
    /** Lowercase, runs of other characters as one underscore: "Water Board" becomes "water_board". */
    public static String normalizeId(String name) {
        if (name == null) return "";
        String id = name.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        // Underscores are trimmed from both ends, so "  (Trap) " becomes "trap". A null name gives
        // an empty id.
        return id.replaceAll("^_+|_+$", "");
    }
}
