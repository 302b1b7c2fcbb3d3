/*
 * Converts between focus id strings and a structure plus a 1-based instance number, and picks that
 * instance out of a list of sightings. The instance number counts sightings of the same structure
 * in list order, so an id keeps pointing at the same sighting only while that order holds.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.List;

/** A focus id names one sighting: {@code jungle_temple}, or {@code fairy_grotto#2} for the second of several. */
public final class CrystalHollowsSightingSelector {
    /** The structure and its 1-based instance number. */
    public record Selection(CrystalHollowsStructure structure, int instance) {}

    private CrystalHollowsSightingSelector() {}

    public static String idOf(CrystalHollowsStructure structure, int instance) {
        // Instance 1 and below drop the suffix, so the first instance has the plain id. For
        // example, idOf(FAIRY_GROTTO, 2) is "fairy_grotto#2" and idOf(FAIRY_GROTTO, 1) is
        // "fairy_grotto".
        return instance <= 1 ? structure.id() : structure.id() + "#" + instance;
    }

    /** The selection a focus id names, or null when it names none. */
    public static Selection parse(String focusedId) {
        if (focusedId == null || focusedId.isBlank()) return null;
        String id = focusedId.strip();
        int instance = 1;
        // The last '#' splits off the instance: "fairy_grotto#2" gives FAIRY_GROTTO and 2, while
        // "fairy_grotto#x" and "fairy_grotto#0" both give null.
        int hash = id.lastIndexOf('#');
        if (hash >= 0) {
            try {
                instance = Integer.parseInt(id.substring(hash + 1));
            } catch (NumberFormatException ignored) {
                return null;
            }
            id = id.substring(0, hash);
        }
        CrystalHollowsStructure structure = CrystalHollowsStructure.byId(id);
        return structure == null || instance < 1 ? null : new Selection(structure, instance);
    }

    /** The selected instance among the sightings (in their order), or null. */
    public static StructureSighting find(List<StructureSighting> sightings, Selection selection) {
        if (sightings == null || selection == null) return null;
        int seen = 0;
        for (StructureSighting sighting : sightings) {
            // The counter is bumped only for sightings of the chosen structure. Instance 2 is
            // therefore the second such sighting, however many others lie between.
            if (sighting.structure() == selection.structure() && ++seen == selection.instance()) return sighting;
        }
        return null;
    }
}
