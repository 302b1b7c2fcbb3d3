/*
 * Lists the corpse types with plain name, coloured name, helmet item id and key item id. Lookups
 * by helmet id or by plain name return null when no type matches, and toString gives the plain
 * name.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import org.jspecify.annotations.Nullable;

/**
 * The Glacite Mineshaft corpses: told apart by the helmet their armor stand wears, each with its
 * coloured display name and the key that opens it (none for Lapis).
 */
public enum ShCorpseType {
    LAPIS("Lapis", "§9Lapis", "LAPIS_ARMOR_HELMET", null),
    UMBER("Umber", "§6Umber", "ARMOR_OF_YOG_HELMET", "UMBER_KEY"),
    TUNGSTEN("Tungsten", "§7Tungsten", "MINERAL_HELMET", "TUNGSTEN_KEY"),
    VANGUARD("Vanguard", "§bVanguard", "VANGUARD_HELMET", "SKELETON_KEY");

    /** Plain name, as the loot message writes it. */
    public final String type;
    /** Name with its legacy colour code. */
    public final String displayName;
    /** Item id of the helmet on the corpse's armor stand. */
    public final String helmet;
    /** Item id of the key that opens it, or null when it needs none. */
    public final @Nullable String key;

    ShCorpseType(String type, String displayName, String helmet, @Nullable String key) {
        this.type = type;
        this.displayName = displayName;
        this.helmet = helmet;
        this.key = key;
    }

    /** The corpse type whose armor stand wears this helmet id, or null. */
    public static @Nullable ShCorpseType fromHelmet(@Nullable String helmetId) {
        for (ShCorpseType type : values()) {
            // Compared on the constant's helmet, so a null helmetId never matches and gives null.
            if (type.helmet.equals(helmetId)) return type;
        }
        return null;
    }

    /** The type with this plain name (any case), or null. */
    public static @Nullable ShCorpseType fromName(String name) {
        for (ShCorpseType type : values()) {
            // Trimmed and case-blind, so "LAPIS" from the loot header finds LAPIS.
            if (type.type.equalsIgnoreCase(name.trim())) return type;
        }
        return null;
    }

    @Override
    public String toString() {
        return type;
    }
}
