/*
 * Holds one piece of location evidence for a Crystal Hollows structure: block coordinates, a
 * confidence level, source text, a timestamp, candidate structures, a note and optional remote
 * evidence. The compact constructor turns null text into empty strings and null candidates into an
 * empty list, and rejects bad remote evidence. Both shorter constructors chain down to it, and
 * withNote rebuilds through it, so every instance passes these checks.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.List;
import java.util.Objects;

/** The most recent location evidence for one Crystal Hollows structure. */
public record StructureSighting(CrystalHollowsStructure structure, int x, int y, int z,
                                SightingConfidence confidence, String source, long atMillis,
                                List<CrystalHollowsStructure> candidates, String note,
                                SightingConfidence remoteEvidence) {
    public StructureSighting {
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(confidence, "confidence");
        source = source == null ? "" : source;
        // List.copyOf stores an unmodifiable list and throws if the given list holds a null
        // element.
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        note = note == null ? "" : note;
        // Remote evidence is allowed only with SHARED_REMOTE confidence, and then only as ENTITY,
        // COMPASS or NPC_CHAT; for example SHARED_CHAT with ENTITY evidence, or SHARED_REMOTE with
        // MANUAL evidence, throws.
        if (remoteEvidence != null
                && (confidence != SightingConfidence.SHARED_REMOTE
                || remoteEvidence != SightingConfidence.ENTITY
                && remoteEvidence != SightingConfidence.COMPASS
                && remoteEvidence != SightingConfidence.NPC_CHAT)) {
            throw new IllegalArgumentException("Invalid remote evidence");
        }
    }

    public StructureSighting(CrystalHollowsStructure structure, int x, int y, int z,
                             SightingConfidence confidence, String source, long atMillis,
                             List<CrystalHollowsStructure> candidates, String note) {
        this(structure, x, y, z, confidence, source, atMillis, candidates, note, null);
    }

    public StructureSighting(CrystalHollowsStructure structure, int x, int y, int z,
                             SightingConfidence confidence, String source, long atMillis) {
        this(structure, x, y, z, confidence, source, atMillis, List.of(), "");
    }

    /** @return whether the sighting only covers a rough area. */
    public boolean approximate() {
        return confidence == SightingConfidence.ROUGH_AREA;
    }

    /** @return the recorded block position. */
    public CrystalHollowsPosition position() {
        return new CrystalHollowsPosition(x, y, z);
    }

    /** @return the same evidence with an updated or empty note. */
    public StructureSighting withNote(String note) {
        return new StructureSighting(structure, x, y, z, confidence, source,
                atMillis, candidates, note, remoteEvidence);
    }
}
