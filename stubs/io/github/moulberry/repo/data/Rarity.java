// Stand-in for the NEU item-repo parser (library not available here): the item rarities the repo names.
package io.github.moulberry.repo.data;

import java.util.Locale;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY,
    MYTHIC,
    DIVINE,
    SPECIAL,
    VERY_SPECIAL,
    UNKNOWN;

    /** The rarity with this name (any case), or UNKNOWN. */
    public static Rarity byName(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
