/*
 * Lists eleven category constants that carry no fields or behaviour, only their names and order.
 */
package dev.altevo.skyme.features.fishing;

public enum SeaCreatureCategory {
    BASIC,
    BACKWATER_BAYOU,
    LOTUS_ATOLL,
    MOONGLADE_MARSH,
    TORRHUS_CANYON,
    CRIMSON_ISLE,
    WINTER_ISLAND,
    SPOOKY,
    SHARK,
    HOTSPOT,
    SPECIAL,
}
