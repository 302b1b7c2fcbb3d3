/*
 * Pulls two facts out of colour-stripped sidebar text. One is the server id that follows the date
 * line, which identifies the lobby; the other is the structure named on the location line. Both
 * return null when nothing matches.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the Crystal Hollows lobby and the place the player is in from the sidebar text. */
public final class CrystalHollowsSidebar {
    /** The server id on the sidebar's date line, e.g. "12/14/26 m123AB". */
    private static final Pattern SERVER = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{2}\\s+((?:mini|mega|m)\\d+[A-Za-z]*)");
    /** The location line, "⏣ Jungle Temple". */
    private static final Pattern LOCATION = Pattern.compile("[\u23e3\u0444]\\s*(.+)");

    private CrystalHollowsSidebar() {}

    /** The server id, or null when the sidebar shows none. */
    public static String serverId(String sidebar) {
        if (sidebar == null) return null;
        Matcher matcher = SERVER.matcher(sidebar);
        // Only the first date-and-id match in the whole text counts.
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The structure whose name the location line shows, or null. */
    public static CrystalHollowsStructure area(String sidebar) {
        if (sidebar == null) return null;
        // Each line is stripped before matching, and the first line naming a STRUCTURE-kind place
        // wins.
        for (String line : sidebar.split("\n")) {
            Matcher matcher = LOCATION.matcher(line.strip());
            if (!matcher.find()) continue;
            // The name is matched against ids and display names ignoring case, so "⏣ Jungle
            // Temple" gives JUNGLE_TEMPLE. Characters, the fixed place and unknown area names fall
            // through, and the search moves to the next line.
            CrystalHollowsStructure structure = CrystalHollowsStructure.byId(matcher.group(1).strip());
            if (structure != null && structure.kind() == CrystalHollowsStructure.Kind.STRUCTURE) return structure;
        }
        return null;
    }
}
