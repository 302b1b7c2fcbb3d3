/*
 * Lists each slayer with the word its XP chat line uses, the boss names its tags and sidebar lines
 * carry, and the cumulative XP needed per level. The two lookups map a boss name or an XP word
 * back to a type, and return null when nothing matches.
 */
package dev.altevo.skyme.features.slayer.core;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The six slayers: the boss names their tags and quests carry, the word their XP line uses, and the
 * cumulative XP each slayer level needs.
 */
public enum SlayerType {
    /**
     * Example: REVENANT needs 200 XP in total to reach level 3, and levels up to 9 are listed;
     * VAMPIRE lists 5.
     */
    REVENANT("Zombie", new String[]{"Revenant Horror", "Atoned Horror"},
            new int[]{5, 15, 200, 1_000, 5_000, 20_000, 100_000, 400_000, 1_000_000}),
    TARANTULA("Spider", new String[]{"Tarantula Broodfather", "Conjoined Brood"},
            new int[]{5, 25, 200, 1_000, 5_000, 20_000, 100_000, 400_000, 1_000_000}),
    SVEN("Wolf", new String[]{"Sven Packmaster"},
            new int[]{10, 30, 250, 1_500, 5_000, 20_000, 100_000, 400_000, 1_000_000}),
    VOIDGLOOM("Enderman", new String[]{"Voidgloom Seraph"},
            new int[]{10, 30, 250, 1_500, 5_000, 20_000, 100_000, 400_000, 1_000_000}),
    DEMONLORD("Blaze", new String[]{"Inferno Demonlord"},
            new int[]{10, 30, 250, 1_500, 5_000, 20_000, 100_000, 400_000, 1_000_000}),
    VAMPIRE("Vampire", new String[]{"Riftstalker Bloodfiend", "Bloodfiend"},
            new int[]{20, 75, 240, 840, 2_400});

    /** The word of the "<word> Slayer LVL n" lines. */
    public final String xpName;
    /**
     * Names matched as prefixes by fromBossName, and by the tag pattern of SlayerManager.
     */
    public final String[] bossNames;
    /** Cumulative XP to reach level 1, 2, ...; a level at or past the length is maxed. */
    public final int[] levelMilestones;

    SlayerType(String xpName, String[] bossNames, int[] levelMilestones) {
        this.xpName = xpName;
        this.bossNames = bossNames;
        this.levelMilestones = levelMilestones;
    }

    /** The slayer whose boss is called {@code name} (case ignored; a boss name at its start counts), or null. */
    public static @Nullable SlayerType fromBossName(@Nullable String name) {
        if (name == null) return null;
        // Stripped and lower-cased once; each boss name is lower-cased when compared.
        String lower = name.strip().toLowerCase(Locale.ROOT);
        for (SlayerType type : values()) {
            for (String boss : type.bossNames) {
                // Prefix match, so "Inferno Demonlord IV" resolves to DEMONLORD. Types are checked
                // in declaration order and the first match wins.
                if (lower.startsWith(boss.toLowerCase(Locale.ROOT))) return type;
            }
        }
        return null;
    }

    /** The slayer of an XP line's word ("Zombie", "Enderman"...), or null. */
    public static @Nullable SlayerType fromXpName(@Nullable String name) {
        if (name == null) return null;
        for (SlayerType type : values()) {
            // A whole-word match ignoring case and the surrounding spaces; "zombie" gives
            // REVENANT.
            if (type.xpName.equalsIgnoreCase(name.strip())) return type;
        }
        return null;
    }
}
