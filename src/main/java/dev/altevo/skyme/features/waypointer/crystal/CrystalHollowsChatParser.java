/*
 * Turns a structure and block position into the short share line sent to chat, and reads such
 * lines back into sightings. Parsing takes the first coordinate triple in the line and drops it
 * unless it lies inside the Hollows bounds. It then looks anywhere in the line, ignoring case, for
 * the display name of a structure or character; FIXED and TARGET places are never read from chat.
 * The result carries SHARED_CHAT confidence and the given sender and time.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat form of a shared place, "Jungle Temple: 512 100 512", and reading such places (or
 * "x: 512, y: 100, z: 512 Jungle Temple") back out of chat lines.
 */
public final class CrystalHollowsChatParser {
    /**
     * Each axis may carry an optional "x" or "x:" label, and axes are split by commas or
     * whitespace. For example, "x: 512, y: 100, z: 512" and "512 100 512" both give 512, 100 and
     * 512. X and z take up to four digits and y up to three, each optionally negative.
     */
    private static final Pattern COORDINATES = Pattern.compile(
            "(?:x:?\\s*)?(-?\\d{1,4})[,\\s]+(?:y:?\\s*)?(-?\\d{1,3})[,\\s]+(?:z:?\\s*)?(-?\\d{1,4})", Pattern.CASE_INSENSITIVE);

    private CrystalHollowsChatParser() {}

    /**
     * Builds the form that parse reads back: Jungle Temple at 512, 100, 512 gives "Jungle Temple:
     * 512 100 512".
     */
    public static String formatShare(CrystalHollowsStructure structure, int x, int y, int z) {
        return structure.displayName() + ": " + x + " " + y + " " + z;
    }

    /** A place named in a chat line together with coordinates inside the Hollows, or null. */
    public static StructureSighting parse(String line, String sender, long now) {
        if (line == null || line.isBlank()) return null;
        Matcher matcher = COORDINATES.matcher(line);
        if (!matcher.find()) return null;
        // The digit limits in the pattern keep each group small, so parseInt cannot overflow here.
        int x = Integer.parseInt(matcher.group(1));
        int y = Integer.parseInt(matcher.group(2));
        int z = Integer.parseInt(matcher.group(3));
        if (!CrystalHollowsGeometry.insideHollows(x, y, z)) return null;
        String lower = line.toLowerCase(java.util.Locale.ROOT);
        CrystalHollowsStructure named = null;
        for (CrystalHollowsStructure structure : CrystalHollowsStructure.values()) {
            // The first remaining place in declaration order whose name appears in the line wins.
            // A line with coordinates but no known name gives null.
            if (structure.kind() == CrystalHollowsStructure.Kind.FIXED || structure.kind() == CrystalHollowsStructure.Kind.TARGET) continue;
            if (lower.contains(structure.displayName().toLowerCase(java.util.Locale.ROOT))) {
                named = structure;
                break;
            }
        }
        return named == null ? null
                : new StructureSighting(named, x, y, z, SightingConfidence.SHARED_CHAT, sender, now);
    }
}
