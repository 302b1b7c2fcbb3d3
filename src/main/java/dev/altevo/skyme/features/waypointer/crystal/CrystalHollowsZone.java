/*
 * Names six coarse Crystal Hollows regions as a plain enum with no data.
 */
package dev.altevo.skyme.features.waypointer.crystal;

/** Coarse Crystal Hollows regions. */
public enum CrystalHollowsZone {
    CRYSTAL_NUCLEUS,
    JUNGLE,
    MITHRIL_DEPOSITS,
    GOBLIN_HOLDOUT,
    PRECURSOR_REMNANTS,
    MAGMA_FIELDS
}
