/*
 * Maps class names to five fixed classes and their ARGB colours, with UNKNOWN as the catch-all.
 */
package dev.altevo.skyme.features.dungeons.core;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** The five dungeon classes as the tab list and party finder name them, with UNKNOWN for anything else. */
public enum DungeonClass {
    HEALER("Healer", 0xFFFF55FF),
    MAGE("Mage", 0xFF55FFFF),
    BERSERK("Berserk", 0xFFFF5555),
    ARCHER("Archer", 0xFFFFAA00),
    TANK("Tank", 0xFF55FF55),
    UNKNOWN("Unknown", 0xFFAAAAAA);

    private final String displayName;
    private final int color;

    DungeonClass(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String displayName() {
        return displayName;
    }

    /** ARGB colour of the class. */
    public int color() {
        return color;
    }

    /**
     * The class named by {@code name}, ignoring case and surrounding space ("Berserker" counts as
     * Berserk); UNKNOWN for null, blank or any other text.
     */
    public static DungeonClass from(@Nullable String name) {
        if (name == null) return UNKNOWN;
        // Any text beginning with a class name matches, so "Mage 50" gives MAGE, while "Arch" is
        // too short and gives UNKNOWN. No two display names share a prefix, so the order of
        // values() never changes the result.
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return UNKNOWN;
        for (DungeonClass dungeonClass : values()) {
            if (dungeonClass != UNKNOWN && key.startsWith(dungeonClass.displayName.toLowerCase(Locale.ROOT))) {
                return dungeonClass;
            }
        }
        return UNKNOWN;
    }
}
