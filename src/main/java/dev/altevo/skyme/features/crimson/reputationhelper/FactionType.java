/*
 * Names the two Crimson Isle factions, each with a display name, a profile-API key stem and a
 * quest board position, and maps free text back to a faction.
 */
package dev.altevo.skyme.features.crimson.reputationhelper;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The two Crimson Isle factions. */
public enum FactionType {
    BARBARIAN("Barbarian", "barbarians", new Vec3(-572, 100, -703)),
    MAGE("Mage", "mages", new Vec3(-631, 123, -763));

    /**
     * Display name; fromName matches against its lowercase form.
     */
    public final String factionName;
    /** The faction's name in the profile API's reputation keys ("barbarians_reputation"). */
    public final String apiName;
    /** Where the faction's quest board stands on the Crimson Isle. */
    private final Vec3 questBoard;

    FactionType(String factionName, String apiName, Vec3 questBoard) {
        this.factionName = factionName;
        this.apiName = apiName;
        this.questBoard = questBoard;
    }

    public Vec3 getQuestBoardNode() {
        return questBoard;
    }

    /** The faction named (in any case) by {@code name}, or null. */
    public static @Nullable FactionType fromName(@Nullable String name) {
        if (name == null) return null;
        String lower = name.strip().toLowerCase(Locale.ROOT);
        for (FactionType type : values()) {
            // A prefix test on the trimmed, lowercased text, so "Mage Reputation" gives MAGE,
            // while text before the name, as in "the mage", matches nothing and gives null.
            if (lower.startsWith(type.factionName.toLowerCase(Locale.ROOT))) return type;
        }
        return null;
    }
}
