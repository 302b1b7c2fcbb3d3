package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.utils.Collection;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Skill-cap math for the profile viewer home page: the averaged skill levels
 * against their static and personal caps, and the foraging level cap.
 */
public final class HomeSkillCaps {
    public static final int FORAGING_MAX = 57;
    public static final int HUNTING_MAX = 50;

    private HomeSkillCaps() {}

    /**
     * {average effective level, average base level} over the averaged skills,
     * or {@code null} without experience data.
     */
    public static double @Nullable [] averages(JsonObject profile, JsonObject playerProfile) {
        // Each skill counts as its level capped at the static maximum and any
        // personal cap; below the cap the partial fill toward the next level
        // is added to the effective average.
        JsonObject exp = PvJson.object(playerProfile, "player_data.experience");
        if (exp == null) return null;
        final String[] skillKeys = {"Combat", "Farming", "Mining", "Foraging",
                "Fishing", "Enchanting", "Alchemy", "Taming", "Carpentry"};
        // Parallel to skillKeys; the order must match.
        final int[] capMax = {60, 60, 60, FORAGING_MAX, 50, 60, 50, 60, 50};
        double sumEffective = 0, sumBase = 0;
        for (int i = 0; i < skillKeys.length; i++) {
            String key = skillKeys[i];
            LevelFinder.LevelInfo levelInfo = LevelFinder.getLevelInfo(key,
                    PvJson.getLong(exp, "SKILL_" + key.toUpperCase(Locale.ENGLISH), 0));
            int personal = switch (key) {
                // Farming's personal cap is 50 plus the Jacob's contest level-cap perk.
                case "Farming" -> 50 + (int) PvJson.getLong(playerProfile, "jacobs_contest.perks.farming_level_cap", 0);
                // Taming's personal cap is 50 plus one per pet type sacrificed.
                case "Taming" -> 50 + PvJson.array(playerProfile, "pets_data.pet_care.pet_types_sacrificed").size();
                case "Foraging" -> foraging(profile, playerProfile);
                // -1 means the skill has no personal cap.
                default -> -1;
            };
            int cap = Math.min(levelInfo.level, capMax[i]);
            if (personal >= 0) cap = Math.min(cap, personal);
            boolean atStaticCap = cap >= capMax[i];
            // Farming at level 55 with a personal cap of 52 caps to 52 and counts with no fill. At
            // level 45 with fill 0.4 it counts as 45.4.
            boolean atPersonalCap = !atStaticCap && personal >= 0 && levelInfo.level >= personal;
            sumEffective += atStaticCap || atPersonalCap ? cap : cap + levelInfo.fill;
            sumBase += cap;
        }
        // Always divides by all nine skills, so skills with no experience pull the averages down.
        return new double[]{sumEffective / skillKeys.length, sumBase / skillKeys.length};
    }

    /** Foraging's level cap (50 + extra) and its parts. */
    public record ForagingCap(int api, boolean fig, boolean mangrove, boolean helix) {
        /** The 0-3 log collection bonuses the player has earned. */
        public int logs() { return (fig ? 1 : 0) + (mangrove ? 1 : 0) + (helix ? 1 : 0); }
        /** API extra minus the log bonuses, clamped to 0..4. */
        public int shops() { return Math.clamp(api - logs(), 0, 4); }
        /** Extra levels above 50: the larger of the API value and the log bonuses, clamped to 0..7. */
        public int extra() { return Math.clamp(Math.max(api, logs()), 0, 7); }
        /** Total foraging level cap: 50 + extra. */
        public int total() { return 50 + extra(); }
    }

    /**
     * Foraging's level cap from the API's extra level cap at
     * experience.SKILL_FORAGING_extra_level_cap and the Fig, Mangrove and
     * Helix log collections.
     */
    public static ForagingCap foragingCap(@Nullable JsonObject profile, JsonObject playerProfile) {
        JsonObject exp = PvJson.object(playerProfile, "player_data.experience");
        // -1 when the API has no extra cap value.
        int api = exp != null && exp.has("SKILL_FORAGING_extra_level_cap")
                ? (int) Math.max(0, PvJson.getLong(exp, "SKILL_FORAGING_extra_level_cap", 0)) : -1;
        // A missing profile is treated as having no member collection data.
        JsonObject sb = profile != null ? profile : new JsonObject();
        return new ForagingCap(api, collectionIx(sb, playerProfile, "FIG_LOG"),
                collectionIx(sb, playerProfile, "MANGROVE_LOG"), collectionIx(sb, playerProfile, "HELIX_LOG"));
    }

    /** The bare cap total; see {@link #foragingCap} for the breakdown. */
    public static int foraging(JsonObject profile, JsonObject playerProfile) {
        return foragingCap(profile, playerProfile).total();
    }

    /**
     * Whether the collection has reached tier 9, summed over all profile
     * members. Falls back to the player's unlocked collection tier tokens
     * ("<id>_<tier>") when the collection list is unavailable or lacks the id.
     */
    private static boolean collectionIx(JsonObject profile, JsonObject playerProfile, String id) {
        // Any failure reading the collection list falls through to the tier tokens.
        try {
            for (List<Collection> categoryCollections : ProfileViewerScreen.getCollections().values()) {
                for (Collection collection : categoryCollections) {
                    if (!collection.id().equals(id)) continue;
                    // A collection with fewer than 9 tiers can never reach tier 9, and this
                    // returns without consulting the tokens.
                    if (collection.tiers().size() < 9) return false;
                    long total = 0;
                    if (profile.get("members") instanceof JsonObject members) {
                        for (String uuid : members.keySet()) {
                            if (members.get(uuid) instanceof JsonObject member) {
                                total += PvJson.getLong(member, "collection." + id, 0);
                            }
                        }
                    }
                    // Tier thresholds are zero-based, so index 8 is tier 9's requirement. It is
                    // compared against the combined amount of all members.
                    return total >= collection.tiers().getInt(8);
                }
            }
        } catch (Exception ignored) {
            // Collection list unavailable; fall back to the tier tokens below.
        }
        // Also reached when no collection has this id. Tokens look like "<id>_<tier>" and count
        // when the tier is at least 9.
        for (JsonElement token : PvJson.array(playerProfile, "player_data.unlocked_coll_tiers")) {
            if (token.isJsonPrimitive() && token.getAsString().startsWith(id + "_")) {
                try {
                    // A token whose suffix is not a number is ignored.
                    if (Integer.parseInt(token.getAsString().substring(id.length() + 1)) >= 9) return true;
                } catch (NumberFormatException ignored) {}
            }
        }
        return false;
    }
}
