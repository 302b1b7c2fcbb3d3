/*
 * Defines twelve rarity constants, each holding one int value in color; SPECIAL and VERY_SPECIAL
 * share a value, as do ULTIMATE and ADMIN.
 */
package dev.altevo.skyme.features.fishing;

public enum Rarity {
    COMMON(0xFFFFFF),
    UNCOMMON(0x55FF55),
    RARE(0x459BFF),
    EPIC(0xA335EE),
    LEGENDARY(0xFF9000),
    MYTHIC(0xFF55FF),
    DIVINE(0x55FFFF),
    SPECIAL(0xFF5555),
    VERY_SPECIAL(0xFF5555),
    ULTIMATE(0xD13228),
    ADMIN(0xD13228),
    UNKNOWN(0x555555),
    ;

    public final int color;

    Rarity(int color) {
        this.color = color;
    }
}
