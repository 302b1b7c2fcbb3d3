package dev.altevo.skyme.features.kuudra.core;

/** Kuudra run phases, with OTHER for everything else. */
public enum KuudraPhase {
    /**
     * Declaration order sets the ordinals, with OTHER as 0.
     */
    OTHER,
    RETRIEVE_SUPPLIES,
    DPS,
    KUUDRA_LAIR
}
