/*
 * Extracts the Catacombs floor from sidebar text with a regex and turns it into a lower-case zone
 * id.
 */
package dev.altevo.skyme.features.waypointer.location;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the Catacombs floor ("The Catacombs (F7)", "(M3)", "(E)") on the sidebar. */
public final class CatacombsFloorRefiner {
    private static final Pattern FLOOR = Pattern.compile("The Catacombs \\(([FM])([1-7])\\)");

    private CatacombsFloorRefiner() {}

    /** The floor's zone id, e.g. {@code dungeon_f7}, or null when the sidebar names no floor. */
    public static String tryResolveFromSidebarBlob(String sidebar) {
        if (sidebar == null) return null;
        Matcher matcher = FLOOR.matcher(sidebar);
        // Only F or M followed by a digit from 1 to 7 matches. "The Catacombs (M3)" gives
        // dungeon_m3, while "(E)" gives null.
        return matcher.find() ? "dungeon_" + matcher.group(1).toLowerCase(Locale.ROOT) + matcher.group(2) : null;
    }
}
