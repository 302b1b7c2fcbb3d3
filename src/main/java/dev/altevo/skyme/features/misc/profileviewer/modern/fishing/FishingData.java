package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Everything the Fishing tab reads out of the profile, gathered in one pass. */
final class FishingData {

    // ---- Skill ----
    /** Profile - the skill block. */
    final boolean hasSkill;
    final long fishingXp;
    /** Capped at 50. */
    final int level;
    final boolean maxed;
    final double fill;
    /** The XP progress inside this level. */
    final long xpInLevel;
    final long xpForNext;
    final long xpForMax;

    // ---- Caught ----
    /** Profile - items_fished. */
    final boolean hasItemsFished;
    final long total;
    final long normal;
    final long treasure;
    final long largeTreasure;
    final long outstanding;
    final long trophyFishFished;
    final long trophyFrogFished;

    // ---- Sea creatures ----
    final long seaCreatureKills;
    final long dolphinMilestone;
    /** -1 when the profile has no leveling block. */
    final long festivalSharks;

    // ---- Trophy ----
    /** trophy_fish. */
    final boolean hasTrophy;
    final long trophyTotal;
    final @Nullable String lastCaught;
    final int trophyRank;
    final Map<String, Long> trophyCounts = new HashMap<>();
    /** When false, frog tiers fall back to the completed Trophy Hunter tasks. */
    final boolean frogCountsExact;
    final Map<String, Long> frogCounts = new HashMap<>();

    // ---- Leveling tasks ----
    /** This profile's completed leveling tasks, upper-cased. */
    final Set<String> completedTasks = new HashSet<>();

    // ---- Foraging and bestiary ----
    /** foraging. */
    final boolean hasForaging;
    final Set<String> fishFamily = new LinkedHashSet<>();
    final boolean hasBestiary;
    final Map<String, Long> bestiaryKills = new HashMap<>();
    final Map<String, Long> bestiaryDeaths = new HashMap<>();

    // ---- Island ----
    final boolean stranded;
    final int[] perkLevels = new int[PERKS.length];
    final boolean hasPerks;

    /** Milestone kills for each dolphin rarity. */
    static final int[] DOLPHIN_KILLS = {250, 1_000, 2_500, 5_000, 10_000};

    static final String[] DOLPHIN_RARITIES = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};

    static final int SKILL_CAP = 50;
    static final int SHARK_GOAL = 5_000;
    static final String[][] PERKS = {
            {"drake_piper", "Drake Piper", "Ice"},
            {"midas_lure", "Midas Lure", "Gold"},
            {"radiant_fisher", "Radiant Fisher", "Diamond"}
    };

    static final int[] PERK_MAX = {1, 10, 10};

    FishingData(@Nullable JsonObject profile, @Nullable JsonObject museum) {
        var experience = PvJson.object(museum, "player_data.experience");

        // Profile - the skill block. Absent means no skill data, not a level 0.
        this.hasSkill = experience != null;
        // A negative stored XP reads as 0, so the level lookup never sees a negative value.
        this.fishingXp = Math.max(0, PvJson.getLong(experience, "SKILL_FISHING", 0L));
        LevelFinder.LevelInfo data = LevelFinder.getLevelInfo("Fishing", this.fishingXp);
        // Levels above 50 are cut to 50, so the level shown never exceeds SKILL_CAP.
        this.level = Math.min(data.level, SKILL_CAP);
        // Maxed by the capped level; XP past 50 is not shown as progress.
        this.maxed = this.level >= SKILL_CAP;
        // Clamped so a bad fill from the level table can't overdraw the bar. Always 1.0 once
        // maxed.
        this.fill = this.maxed ? 1.0 : Math.clamp(data.fill, 0.0, 1.0);
        this.xpInLevel = data.levelXP;
        this.xpForNext = data.nextLevelXP;
        // Taken from the level table alone, so it is the same for every profile.
        this.xpForMax = xpForLevel(SKILL_CAP);

        // Profile - items fished and sea creatures.
        var caught = PvJson.object(museum, "player_stats.items_fished");
        this.hasItemsFished = caught != null;
        // -1 marks a count the profile lacks, so a stored 0 stays a real zero.
        this.total = PvJson.getLong(caught, "total", -1L);
        this.normal = PvJson.getLong(caught, "normal", -1L);
        this.treasure = PvJson.getLong(caught, "treasure", -1L);
        this.largeTreasure = PvJson.getLong(caught, "large_treasure", -1L);
        this.outstanding = PvJson.getLong(caught, "outstanding", -1L);
        this.trophyFishFished = PvJson.getLong(caught, "trophy_fish", -1L);
        this.trophyFrogFished = PvJson.getLong(caught, "trophy_frog", -1L);

        // -1 when absent. hasAnything treats only values of 0 or more as data.
        this.seaCreatureKills = PvJson.getLong(museum, "player_stats.sea_creature_kills", -1L);
        this.dolphinMilestone = PvJson.getLong(museum, "player_stats.pets.milestone.sea_creatures_killed", -1L);
        // The counter defaults to 0 when the leveling block exists. Only a missing block gives -1.
        this.festivalSharks = PvJson.has(museum, "leveling")
                ? PvJson.getLong(museum, "leveling.fishing_festival_sharks_killed", 0L) : -1L;
        // A null or missing game mode gives false, because equalsIgnoreCase(null) is false.
        this.stranded = "island".equalsIgnoreCase(PvJson.getString(profile, "game_mode"));

        var perks = PvJson.object(museum, "player_data.perks");
        this.hasPerks = perks != null;
        for (int i = 0; i < PERKS.length; i++) {
            // A missing perk reads as 0.
            this.perkLevels[i] = (int) PvJson.getLong(perks, PERKS[i][0], 0L);
        }

        // Profile - the trophy block.
        var trophy = PvJson.object(museum, "trophy_fish");
        this.hasTrophy = trophy != null;
        // 0 when the trophy block exists without a total, and -1 when there is no block, matching
        // the other counts.
        this.trophyTotal = PvJson.getLong(trophy, "total_caught", this.hasTrophy ? 0L : -1L);
        this.lastCaught = PvJson.getString(trophy, "last_caught");
        // The highest reward tier claimed, 1..4, or 0 for none.
        int rank = 0;
        for (var reward : PvJson.array(trophy, "rewards")) {
            try {
                int r = reward.getAsInt();
                // Values outside 1..4 are dropped. Order is irrelevant: rewards [1, 3, 2] give
                // rank 3.
                if (r >= 1 && r <= 4) rank = Math.max(rank, r);
            } catch (Exception ignored) {
                // A malformed reward entry isn't the panel's to mend.
            }
        }
        this.trophyRank = rank;
        readCounts(trophy, this.trophyCounts);

        // Profile - the frog catch counts. Without them, tierCounts falls back to
        // the completed Trophy Hunter tasks.
        var frogs = PvJson.object(museum, "trophy_frog");
        // The singular key wins when both keys are present.
        if (frogs == null) frogs = PvJson.object(museum, "trophy_frogs");

        // Exact even if the object is empty. In that case every frog tier reads 0 and the task
        // fallback is not used.
        this.frogCountsExact = frogs != null;
        readCounts(frogs, this.frogCounts);

        // Profile - the leveling tasks this profile completed.
        for (var task : PvJson.array(museum, "leveling.completed_tasks")) {
            // Upper-cased so tierCounts can match its upper-case TROPHY_ task keys.
            if (task.isJsonPrimitive()) this.completedTasks.add(task.getAsString().toUpperCase(Locale.ROOT));
        }

        // Profile - the foraging block and its fish family.
        var foraging = PvJson.object(museum, "foraging");
        this.hasForaging = foraging != null;
        // A fish_family that is not an array leaves the set empty while hasForaging stays true.
        if (foraging != null && foraging.get("fish_family") instanceof JsonArray fish) {
            for (var entry : fish) {
                if (entry.isJsonPrimitive() && !entry.getAsString().isBlank()) {
                    this.fishFamily.add(entry.getAsString().toUpperCase(Locale.ROOT));
                }
            }
        }

        // Profile - the bestiary.
        var bestiary = PvJson.object(museum, "bestiary");
        this.hasBestiary = bestiary != null;
        readCounts(PvJson.object(bestiary, "kills"), this.bestiaryKills);
        readCounts(PvJson.object(bestiary, "deaths"), this.bestiaryDeaths);
    }

    /** Reads a flat key -> number object under lower-cased keys, skipping anything malformed. */
    private static void readCounts(@Nullable JsonObject object, Map<String, Long> into) {
        if (object == null) return;
        // Keys that differ only in case collapse to one entry, and the later one iterated
        // overwrites.
        for (var key : object.keySet()) {
            try {
                if (object.get(key) instanceof JsonElement el
                        && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                    into.put(key.toLowerCase(Locale.ROOT), el.getAsLong());
                }
            } catch (Exception ignored) {
                // A malformed entry isn't the panel's to mend.
            }
        }
    }

    /** The total Fishing XP needed to reach a level.
     *  Bounded so a corrupt table can't spin. */
    private static long xpForLevel(int target) {
        long xp = 0L;
        // At most 128 steps. If none of the stop conditions fire, the XP reached so far is
        // returned.
        for (int i = 0; i < 128; i++) {
            LevelFinder.LevelInfo info = LevelFinder.getLevelInfo("Fishing", xp);
            // Stops at the target level, or at a level with no next step or a full bar, which
            // marks the top of the table.
            if (info.level >= target || info.nextLevelXP <= 0 || info.fill >= 1.0) return xp;
            // Moves xp to the start of the next level: take off the progress, then add the level's
            // span. Example: xp 0 with span 50 gives 50. Then 50 with progress 0 and span 125
            // gives 175.
            xp = xp - info.levelXP + info.nextLevelXP;
        }
        return xp;
    }

    /** Bronze-to-Diamond counts for a trophy family. Exact counts where the profile
     *  carries them; otherwise 1 or 0 per tier from the completed tasks. */
    long[] tierCounts(String prefix, boolean frog) {
        // Slots follow TrophyCatalog.TIERS order. A tier the profile lacks reads 0.
        long[] out = new long[4];
        for (int i = 0; i < 4; i++) {
            String tier = TrophyCatalog.TIERS[i];
            if (!frog) {
                out[i] = this.trophyCounts.getOrDefault(prefix + "_" + tier.toLowerCase(Locale.ROOT), 0L);
            } else if (this.frogCountsExact) {
                out[i] = this.frogCounts.getOrDefault(prefix + "_" + tier.toLowerCase(Locale.ROOT), 0L);
            } else {
                // No exact frog counts: 1 if the tier's task is completed.
                out[i] = this.completedTasks.contains("TROPHY_" + prefix.toUpperCase(Locale.ROOT) + "_" + tier) ? 1L : 0L;
            }
        }
        return out;
    }

    /** The highest reached dolphin rarity, 0..4, or -1 for none yet. */
    int dolphinRarity() {
        int rarity = -1;
        for (int i = 0; i < DOLPHIN_KILLS.length; i++) {
            // Thresholds rise, so the last one passed wins. 3,000 kills gives index 2, and the -1
            // "absent" value gives -1.
            if (this.dolphinMilestone >= DOLPHIN_KILLS[i]) rarity = i;
        }
        return rarity;
    }

    /** Whether the profile carries any fishing data at all. */
    boolean hasAnything() {
        // Foraging, bestiary, perks and festival sharks alone do not count as fishing data.
        return this.hasSkill || this.hasItemsFished || this.hasTrophy
                || this.seaCreatureKills >= 0 || this.dolphinMilestone >= 0;
    }
}
