/*
 * Maps boss name tags to a fixed set of boss kinds, each carrying the text to look for and the
 * settings category that decides whether it is shown. Several kinds share one category, so one
 * setting covers a boss together with its variants or demons. fromTag is the only lookup; it scans
 * every constant, so their order matters only when two names of equal length both match.
 */
package dev.altevo.skyme.features.combat.damageindicator;

import dev.altevo.skyme.config.CombatConfig.BossCategory;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** The bosses the damage indicator follows, each with the name its tag shows and its settings category. */
public enum BossType {
    REVENANT_HORROR("Revenant Horror", BossCategory.REVENANT_HORROR),
    ATONED_HORROR("Atoned Horror", BossCategory.REVENANT_HORROR),
    TARANTULA_BROODFATHER("Tarantula Broodfather", BossCategory.TARANTULA_BROODFATHER),
    CONJOINED_BROOD("Conjoined Brood", BossCategory.TARANTULA_BROODFATHER),
    SVEN_PACKMASTER("Sven Packmaster", BossCategory.SVEN_PACKMASTER),
    VOIDGLOOM_SERAPH("Voidgloom Seraph", BossCategory.VOIDGLOOM_SERAPH),
    INFERNO_DEMONLORD("Inferno Demonlord", BossCategory.INFERNO_DEMONLORD),
    QUAZII("Quazii", BossCategory.INFERNO_DEMONLORD),
    TYPHOEUS("Typhoeus", BossCategory.INFERNO_DEMONLORD),
    RIFTSTALKER_BLOODFIEND("Bloodfiend", BossCategory.RIFTSTALKER_BLOODFIEND),
    ARACHNE("Arachne", BossCategory.ARACHNE),
    BROODMOTHER("Broodmother", BossCategory.BROODMOTHER),
    ENDSTONE_PROTECTOR("Endstone Protector", BossCategory.ENDERSTONE_PROTECTOR),
    ENDER_DRAGON("Dragon", BossCategory.ENDER_DRAGON),
    VANQUISHER("Vanquisher", BossCategory.VANQUISHER),
    ASHFANG("Ashfang", BossCategory.NETHER_MINI_BOSSES),
    BLADESOUL("Bladesoul", BossCategory.NETHER_MINI_BOSSES),
    BARBARIAN_DUKE_X("Barbarian Duke X", BossCategory.NETHER_MINI_BOSSES),
    MAGE_OUTLAW("Mage Outlaw", BossCategory.NETHER_MINI_BOSSES),
    MAGMA_BOSS("Magma Boss", BossCategory.NETHER_MINI_BOSSES),
    HEADLESS_HORSEMAN("Headless Horseman", BossCategory.HEADLESS_HORSEMAN),
    REINDRAKE("Reindrake", BossCategory.REINDRAKE),
    KUUDRA("Kuudra", BossCategory.KUUDRA),
    DUMMY("Dummy", BossCategory.DUMMY);

    /**
     * Matched case-insensitively as a substring anywhere in the tag, not as a whole word.
     */
    public final String bossName;
    public final BossCategory category;

    BossType(String bossName, BossCategory category) {
        this.bossName = bossName;
        this.category = category;
    }

    /** The boss whose name the (colourless) tag text carries, or null. Longer names win over shorter ones. */
    public static @Nullable BossType fromTag(String tag) {
        // Lowercased with Locale.ROOT so the match does not depend on the user's locale.
        String lower = tag.toLowerCase(Locale.ROOT);
        BossType best = null;
        for (BossType type : values()) {
            // Strict greater-than keeps the earlier constant on equal lengths; a tag containing
            // both "Dragon" and "Conjoined Brood" resolves to CONJOINED_BROOD, because 15
            // characters beat 6.
            if (lower.contains(type.bossName.toLowerCase(Locale.ROOT)) && (best == null || type.bossName.length() > best.bossName.length())) {
                best = type;
            }
        }
        // Null when no boss name appears at all, as for the tag of an ordinary mob.
        return best;
    }

    /** The Inferno Demonlord and its two demons. */
    public boolean isBlazeBoss() {
        return this == INFERNO_DEMONLORD || this == QUAZII || this == TYPHOEUS;
    }
}
