package dev.altevo.skyme.features.waypointer.crystal;

/** Strength of evidence behind a {@link StructureSighting}. */
public enum SightingConfidence {
    /** An approximate region. */
    ROUGH_AREA,
    /** A position shared in chat. */
    SHARED_CHAT,
    /** A remotely shared position backed by separate evidence. */
    SHARED_REMOTE,
    /** Location text from an NPC chat message. */
    NPC_CHAT,
    /** Imprecise direction reported by a compass. */
    COMPASS,
    /** A position taken from an observed entity. */
    ENTITY,
    /** Typed coordinates rather than observed evidence. */
    MANUAL
}
