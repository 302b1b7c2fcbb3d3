package dev.altevo.skyme.features.crimson.reputationhelper;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** The two Crimson Isle factions. */
public enum FactionType {
    BARBARIAN("Barbarian"),
    MAGE("Mage");

    public final String factionName;

    FactionType(String factionName) {
        this.factionName = factionName;
    }

    /** The faction named (in any case) by {@code name}, or null. */
    public static @Nullable FactionType fromName(@Nullable String name) {
        if (name == null) return null;
        String lower = name.strip().toLowerCase(Locale.ROOT);
        for (FactionType type : values()) {
            if (lower.startsWith(type.factionName.toLowerCase(Locale.ROOT))) return type;
        }
        return null;
    }
}
