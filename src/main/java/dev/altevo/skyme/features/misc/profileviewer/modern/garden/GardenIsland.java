/*
 * Builds a read-only snapshot of one profile's garden from its JSON and the repo garden data,
 * doing all the work in the constructor and storing results in final fields and lists. Garden XP
 * and visitor counts go through perLevel and cumulative to become Progress values, and each crop's
 * collected total is walked through its repo milestone costs to build a CropRow. Visitors merge
 * repo rarities with the profile's visit and completion maps, and composter upgrade costs are
 * summed per bar and across all bars. readComposterCosts reads composterUpgrades, so that array
 * must be filled first. Profile keys are matched case-insensitively or through Crop.matches.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Garden model - Garden XP, crop milestones, plots, visitors, the composter
 * and the greenhouse, read from the profile's garden data.
 */
final class GardenIsland {

    /** Progress within one level. {@link #fill} is 0..1 toward the next. */
    record Progress(int level, long into, long need, boolean maxed) {
        double fill() {
            // Maxed rows report a full bar, and need <= 0 returns 0 instead of dividing by zero;
            // for example into 250 with need 1000 gives 0.25, and into above need is capped at
            // 1.0.
            return maxed ? 1.0 : need <= 0 ? 0.0 : Math.min(1.0, (double) into / need);
        }
    }

    /** One farmable crop. {@code tier} == -1 marks a crop with no repo milestones. */
    record CropRow(
            GardenStatic.Crop crop,
            long collected,
            int tier,
            int maxTier,
            long into,
            long need,
            int upgrade) {

        boolean maxed() {
            // Rows without repo milestones carry maxTier 0, so the maxTier > 0 check keeps them
            // from ever counting as maxed. A crop past every tier has tier equal to maxTier.
            return maxTier > 0 && tier >= maxTier;
        }

        double fill() {
            return maxed() ? 1.0 : need <= 0 ? 0.0 : Math.min(1.0, (double) into / need);
        }

        /** Copper invested in the per-crop upgrades bought so far. */
        long upgradeCopperSpent() {
            long sum = 0;
            // upgrade is already clamped to the table length in the constructor, and the min
            // repeats that bound here; for example upgrade 3 adds the first three copper prices.
            for (int i = 0; i < Math.min(upgrade, GardenStatic.CROP_UPGRADE_COPPER.length); i++) {
                sum += GardenStatic.CROP_UPGRADE_COPPER[i];
            }
            return sum;
        }
    }

    /** One unique NPC: declined / completed / total offer visits. */
    record Visitor(String id, String rarity, long visits, long completed) {
        long declined() {
            // Clamped at zero so a visitor with more completions than recorded visits, such as 7
            // against 5, shows 0 declined rather than a negative count.
            return Math.max(0, visits - completed);
        }
    }

    /** A commission currently in progress, with a pre-joined requirement string. */
    record Active(String id, String status, String requirements) {
    }

    /** An unlockable plot and its position on the plot grid. */
    record Plot(String id, String tier, int number, int x, int y) {
    }

    /** All unlockable plots. */
    static final List<Plot> PLOTS = List.of(
            new Plot("beginner_1", "beginner", 2, 1, 2),
            new Plot("beginner_2", "beginner", 1, 2, 1),
            new Plot("beginner_3", "beginner", 4, 2, 3),
            new Plot("beginner_4", "beginner", 3, 3, 2),

            new Plot("intermediate_1", "intermediate", 5, 1, 1),
            new Plot("intermediate_2", "intermediate", 7, 1, 3),
            new Plot("intermediate_3", "intermediate", 6, 3, 1),
            new Plot("intermediate_4", "intermediate", 8, 3, 3),

            new Plot("advanced_1", "advanced", 15, 0, 1),
            new Plot("advanced_2", "advanced", 10, 0, 2),
            new Plot("advanced_3", "advanced", 17, 0, 3),
            new Plot("advanced_4", "advanced", 13, 1, 0),
            new Plot("advanced_5", "advanced", 19, 1, 4),
            new Plot("advanced_6", "advanced", 9, 2, 0),
            new Plot("advanced_7", "advanced", 12, 2, 4),
            new Plot("advanced_8", "advanced", 14, 3, 0),
            new Plot("advanced_9", "advanced", 20, 3, 4),
            new Plot("advanced_10", "advanced", 16, 4, 1),
            new Plot("advanced_11", "advanced", 11, 4, 2),
            new Plot("advanced_12", "advanced", 18, 4, 3),

            new Plot("expert_1", "expert", 21, 0, 0),
            new Plot("expert_2", "expert", 23, 0, 4),
            new Plot("expert_3", "expert", 22, 4, 0),
            new Plot("expert_4", "expert", 24, 4, 4));

    /** Price of the Nth unlockable plot per tier. */
    static final Map<String, int[]> PLOT_COSTS = Map.of(
            "beginner", new int[] {1, 2, 4, 8},
            "intermediate", new int[] {16, 24, 32, 48},
            "advanced", new int[] {64, 96, 128, -1, -1, -2, -2, -3, -3, -4, -5, -7},
            "expert", new int[] {-8, -10, -12, -15});

    /**
     * Each index here lines up with COMPOSTER_NAMES and with the composterUpgrades,
     * composterValue, composterAmount and composterRemaining arrays, so reordering one means
     * reordering all of them.
     */
    static final String[] COMPOSTER_KEYS = {
        "speed", "multi_drop", "fuel_cap", "organic_matter_cap", "cost_reduction"
    };
    /**
     * Display names in the same order as COMPOSTER_KEYS.
     */
    static final String[] COMPOSTER_NAMES = {
        "Composter Speed", "Multi Drop", "Fuel Cap", "Organic Matter Cap", "Cost Reduction"
    };

    /** Composter materials tallied separately from the ordinary ones. */
    static final java.util.Set<String> RARE_CROPS = java.util.Set.of("CROPIE", "SQUASH", "FERMENTO", "CONDENSED_FERMENTO");

    // --- data --------------------------------------------------------------

    final long xp;
    /**
     * Progress over the per-level GARDEN_XP table; once maxed, its into field holds all XP past
     * the last level.
     */
    final Progress level;
    final int overflowLevel;
    final long overflowInto;

    /**
     * One row per GardenStatic.CROPS entry, in that order, including crops that have no milestone
     * data.
     */
    final List<CropRow> crops = new ArrayList<>();
    /**
     * True when at least one crop had a repo milestone table.
     */
    final boolean milestonesKnown;

    /**
     * Plot ids are stored lowercased so they match the lowercase ids in PLOTS.
     */
    final java.util.Set<String> unlockedPlots = new java.util.HashSet<>();
    final @Nullable String barnSkin;

    final List<Visitor> visitors = new ArrayList<>();
    final long offersAccepted;
    final long uniqueServed;
    final long totalVisits;
    final long totalDeclined;
    final Progress offersMilestone;
    final Progress uniqueMilestone;
    final List<Active> active = new ArrayList<>();

    final boolean hasComposter;
    final double organicMatter;
    final double fuel;
    final double compostUnits;
    final long compostItems;
    final long lastSave;
    /**
     * Current level of each composter bar, clamped to 0..25.
     */
    final int[] composterUpgrades = new int[COMPOSTER_KEYS.length];
    /** Display string per composter upgrade (null when the repo has no costs for it). */
    final String[] composterValue = new String[COMPOSTER_KEYS.length];
    /** Upgrade amount at each bar's current level (0 when unknown). */
    final long[] composterAmount = new long[COMPOSTER_KEYS.length];
    /** Bill lines for the next upgrade: copper first, then item names. */
    final List<List<String>> composterNext = new ArrayList<>();
    /** Copper + item prices of every level still left for each bar. */
    final Remaining[] composterRemaining = new Remaining[COMPOSTER_KEYS.length];
    /**
     * Totals across every bar; known is false when the repo has no composter_upgrades object.
     */
    final Remaining composterTotal;

    final boolean hasGreenhouse;
    final int greenhouseSlots;
    final int greenhouseYield;
    final int greenhousePlotLimit;
    final int greenhouseGrowth;
    final long lastGrowthStage;

    /**
     * The repo object may be null; the helpers it is passed to accept null and fall back to
     * defaults or unknown markers.
     */
    GardenIsland(JsonObject profile) {
        JsonObject repo = GardenStatic.repoGarden();

        this.xp = PvJson.getLong(profile, "garden_experience", 0);
        this.level = perLevel(GardenStatic.GARDEN_XP, xp);
        // Beyond the maximum level, surplus XP counts as extra levels of 10,000 each: a maxed
        // level L with 25,300 surplus gives overflowLevel L+2 and overflowInto 5,300. When not
        // maxed, overflow is 0, so overflowInto is 0 and overflowLevel equals the level.
        long overflow = level.maxed() ? level.into() : 0;
        this.overflowLevel = level.maxed() ? level.level() + (int) (overflow / 10_000L) : level.level();
        this.overflowInto = overflow % 10_000L;

        boolean any = false;
        for (GardenStatic.Crop crop : GardenStatic.CROPS) {
            long collected = longOf(PvJson.object(profile, "resources_collected"), crop);
            // Math.clamp narrows the long count to an int within 0..CROP_UPGRADE_COPPER.length.
            int upgrade = Math.clamp(longOf(PvJson.object(profile, "crop_upgrade_levels"), crop), 0,
                    GardenStatic.CROP_UPGRADE_COPPER.length);
            long[] tiers = GardenStatic.milestones(repo, crop);
            // With no milestone table the row gets tier -1 and maxTier 0, which the derived counts
            // treat as no progress.
            if (tiers == null) {
                crops.add(new CropRow(crop, collected, -1, 0, 0, 0, upgrade));
                continue;
            }
            any = true;
            long left = collected;
            int tier = 0;
            long into = 0;
            long need = 0;
            // Each tier's cost is subtracted until the remainder falls short. With tiers {100,
            // 200, 400} and 350 collected, the walk passes tier 1 with 250 left and tier 2 with 50
            // left, then stops with into 50 and need 400.
            for (long cost : tiers) {
                if (left < cost) {
                    into = left;
                    need = cost;
                    break;
                }
                left -= cost;
                tier++;
            }
            // After every tier is cleared, need stays 0 and into keeps the surplus; with the same
            // tiers and 800 collected this gives tier 3 and into 100.
            if (tier >= tiers.length) {
                into = left;
            }
            crops.add(new CropRow(crop, collected, tier, tiers.length, into, need, upgrade));
        }
        this.milestonesKnown = any;

        for (JsonElement element : PvJson.array(profile, "unlocked_plots_ids")) {
            if (element.isJsonPrimitive()) {
                // Non-primitive array entries are skipped.
                unlockedPlots.add(element.getAsString().toLowerCase(java.util.Locale.ROOT));
            }
        }
        this.barnSkin = PvJson.getString(profile, "selected_barn_skin");

        JsonObject data = PvJson.object(profile, "commission_data");
        this.offersAccepted = PvJson.getLong(data, "total_completed", 0);
        this.uniqueServed = PvJson.getLong(data, "unique_npcs_served", 0);
        // readVisitors fills the visitors list that the sums below depend on, so it must run
        // first.
        readVisitors(data, repo);

        long visitSum = 0;
        long declinedSum = 0;
        for (Visitor visitor : visitors) {
            visitSum += visitor.visits();
            declinedSum += visitor.declined();
        }
        long visitsTotal = PvJson.getLong(data, "total_visits", 0);
        long declinedTotal = PvJson.getLong(data, "total_rejected", 0);
        // Profile-wide totals are used when positive; otherwise they fall back to the sums over
        // individual visitor rows.
        this.totalVisits = visitsTotal > 0 ? visitsTotal : visitSum;
        this.totalDeclined = declinedTotal > 0 ? declinedTotal : declinedSum;
        // Both milestone lists hold absolute thresholds, so cumulative is used here instead of
        // perLevel.
        this.offersMilestone = cumulative(GardenStatic.OFFERS_MILESTONES, offersAccepted);
        this.uniqueMilestone = cumulative(GardenStatic.UNIQUE_MILESTONES, uniqueServed);

        // Passed as a raw element because readActive ignores anything that is not an object.
        readActive(profile.get("active_commissions"));

        JsonObject composter = PvJson.object(profile, "composter_data");
        // Records only whether the composter object exists; the reads below still use defaults
        // when it is missing.
        this.hasComposter = composter != null;
        this.organicMatter = PvJson.getDouble(composter, "organic_matter", 0);
        this.fuel = PvJson.getDouble(composter, "fuel_units", 0);
        this.compostUnits = PvJson.getDouble(composter, "compost_units", 0);
        this.compostItems = PvJson.getLong(composter, "compost_items", 0);
        this.lastSave = PvJson.getLong(composter, "last_save", 0);
        for (int i = 0; i < COMPOSTER_KEYS.length; i++) {
            // Capped at 25, the same ceiling the cost walk in readComposterCosts stops at.
            composterUpgrades[i] = Math.clamp(PvJson.getLong(composter, "upgrades." + COMPOSTER_KEYS[i], 0), 0, 25);
        }
        // Must follow the loop above, since the cost walk starts from each bar's current level.
        this.composterTotal = readComposterCosts(repo);

        JsonArray slots = PvJson.array(profile, "greenhouse_slots");
        // Either key marks the greenhouse as present, even when the slots array is empty.
        this.hasGreenhouse = profile.has("greenhouse_slots") || profile.has("garden_upgrades");
        this.greenhouseSlots = slots.size();
        JsonObject upgrades = PvJson.object(profile, "garden_upgrades");
        // Each lookup accepts the bare name or a greenhouse_ prefixed name, in any case.
        this.greenhouseYield = (int) upgrade(upgrades, "YIELD");
        this.greenhousePlotLimit = (int) upgrade(upgrades, "PLOT_LIMIT");
        this.greenhouseGrowth = (int) upgrade(upgrades, "GROWTH_SPEED");
        this.lastGrowthStage = PvJson.getLong(profile, "last_growth_stage_time", 0);
    }

    // --- visitors ----------------------------------------------------------

    private void readVisitors(@Nullable JsonObject data, @Nullable JsonObject repo) {
        JsonObject visits = PvJson.object(data, "visits");
        JsonObject completed = PvJson.object(data, "completed");
        Map<String, String> rarities = new LinkedHashMap<>();
        // Repo visitor ids are lowercased and rarities uppercased; an id with no readable rarity
        // defaults to UNCOMMON.
        if (repo != null && repo.get("visitors") instanceof JsonObject known) {
            for (String id : known.keySet()) {
                String rarity = PvJson.getString(known, id);
                rarities.put(id.toLowerCase(java.util.Locale.ROOT), rarity == null ? "UNCOMMON" : rarity.toUpperCase(java.util.Locale.ROOT));
            }
        }
        // The id set is a union, so repo visitors never met are still listed with zero counts, and
        // ids seen only in the profile get rarity UNKNOWN.
        java.util.Set<String> ids = new java.util.HashSet<>(rarities.keySet());
        if (visits != null) {
            visits.keySet().forEach(id -> ids.add(id.toLowerCase(java.util.Locale.ROOT)));
        }
        if (completed != null) {
            completed.keySet().forEach(id -> ids.add(id.toLowerCase(java.util.Locale.ROOT)));
        }
        for (String id : ids) {
            visitors.add(new Visitor(id, rarities.getOrDefault(id, "UNKNOWN"), find(visits, id), find(completed, id)));
        }
        // Sorted by display name because the HashSet gives no stable order.
        visitors.sort(Comparator.comparing(visitor -> GardenStatic.visitorName(visitor.id())));
    }

    /**
     * Linear case-insensitive scan that returns the first matching key's value, or 0 when the
     * object or the key is missing.
     */
    private static long find(@Nullable JsonObject object, String id) {
        if (object == null) {
            return 0;
        }
        for (String key : object.keySet()) {
            if (key.equalsIgnoreCase(id)) {
                return PvJson.getLong(object, key, 0);
            }
        }
        return 0;
    }

    private void readActive(@Nullable JsonElement element) {
        // Both requirement shapes are read, and a commission that has both gets lines from each
        // appended to one list.
        if (!(element instanceof JsonObject root)) {
            return;
        }
        for (String id : root.keySet()) {
            if (!(root.get(id) instanceof JsonObject entry)) {
                continue;
            }
            String status = PvJson.getString(entry, "status");
            List<String> needed = new ArrayList<>();
            if (entry.get("requirements") instanceof JsonObject requirements) {
                for (String item : requirements.keySet()) {
                    needed.add(PvJson.getLong(requirements, item, 0) + "x " + GardenStatic.title(item));
                }
            }
            if (entry.get("requirement") instanceof JsonArray requirement) {
                for (JsonElement el : requirement) {
                    if (el instanceof JsonObject req) {
                        // The original item and amount take precedence over the plain fields when
                        // present.
                        String item = PvJson.getString(req, "original_item");
                        if (item == null) {
                            item = PvJson.getString(req, "item");
                        }
                        long amount = PvJson.has(req, "original_amount")
                                ? PvJson.getLong(req, "original_amount", 0)
                                : PvJson.getLong(req, "amount", 0);
                        // Requirement entries with no item name are dropped, even when an amount
                        // is present.
                        if (item != null) {
                            needed.add(amount + "x " + GardenStatic.title(item));
                        }
                    }
                }
            }
            // A missing status becomes an empty string rather than null.
            active.add(new Active(id, status == null ? "" : GardenStatic.title(status), String.join(", ", needed)));
        }
    }

    // --- composter ---------------------------------------------------------

    /** Copper + item prices of every level still left; rare crops are tallied apart. */
    record Remaining(long copper, Map<String, Long> crops, Map<String, Long> rare, boolean known) {
    }

    private Remaining readComposterCosts(@Nullable JsonObject repo) {
        // A repo entry that is missing or not an object leaves the matching local null, which the
        // loop treats as unknown.
        JsonObject upgrades = repo != null && repo.get("composter_upgrades") instanceof JsonObject json ? json : null;
        JsonObject tooltips = repo != null && repo.get("composter_tooltips") instanceof JsonObject json ? json : null;
        long copper = 0;
        Map<String, Long> items = new LinkedHashMap<>();
        Map<String, Long> rareItems = new LinkedHashMap<>();
        for (int i = 0; i < COMPOSTER_KEYS.length; i++) {
            JsonObject levels = upgrades != null && upgrades.get(COMPOSTER_KEYS[i]) instanceof JsonObject json ? json : null;
            int current = composterUpgrades[i];
            List<String> nextLines = new ArrayList<>();
            // A bar with no repo levels gets a null display value, an empty bill and an unknown
            // Remaining; its composterAmount keeps the array default of 0.
            if (levels == null) {
                composterValue[i] = null;
                composterNext.add(nextLines);
                composterRemaining[i] = new Remaining(0, Map.of(), Map.of(), false);
                continue;
            }
            // Level 0 has no upgrade amount, so it reads as 0 without a lookup.
            long amount = current > 0 ? PvJson.getLong(levels, current + ".upgrade", 0) : 0;
            composterAmount[i] = amount;
            String text = tooltips == null ? null : PvJson.getString(tooltips, COMPOSTER_KEYS[i]);
            // A tooltip template has {} replaced with the amount; for example "+{}%" with 20
            // becomes "+20%". Without a template the bare number is shown.
            composterValue[i] = text == null ? String.valueOf(amount) : text.replace("{}", String.valueOf(amount));

            // Everything still left: every level above current up to the 25 cap.
            long leftCopper = 0;
            Map<String, Long> leftItems = new LinkedHashMap<>();
            Map<String, Long> leftRare = new LinkedHashMap<>();
            // Every level above the current one up to 25 is added; current 23 covers levels 24 and
            // 25, and a level missing from the repo is skipped.
            for (int level = current + 1; level <= 25; level++) {
                JsonObject step = PvJson.object(levels, String.valueOf(level));
                if (step == null) {
                    continue;
                }
                leftCopper += PvJson.getLong(step, "copper", 0);
                JsonObject materials = PvJson.object(step, "items");
                if (materials != null) {
                    for (String key : materials.keySet()) {
                        String item = key.toUpperCase(java.util.Locale.ROOT);
                        long count = PvJson.getLong(materials, key, 0);
                        (RARE_CROPS.contains(item) ? leftRare : leftItems).merge(item, count, Long::sum);
                        if (level == current + 1) {
                            nextLines.add("§7" + count + "x §f" + GardenStatic.title(item));
                        }
                    }
                }
                if (level == current + 1) {
                    // Added after the item lines, then moved to the front so the copper line comes
                    // first in the bill.
                    nextLines.addFirst("§c" + PvJson.getLong(step, "copper", 0) + " Copper");
                }
            }
            composterNext.add(nextLines);
            composterRemaining[i] = new Remaining(leftCopper, leftItems, leftRare, true);
            // Per-bar remainders are also added into the totals returned for composterTotal.
            copper += leftCopper;
            leftItems.forEach((item, count) -> items.merge(item, count, Long::sum));
            leftRare.forEach((item, count) -> rareItems.merge(item, count, Long::sum));
        }
        // known depends only on the repo object, so it stays true even when every bar is already
        // at 25.
        return new Remaining(copper, items, rareItems, upgrades != null);
    }

    // --- plots -------------------------------------------------------------

    /** Price of the next unlockable plot in a tier, 0 once they are all owned. */
    int nextPlotCost(String tier) {
        // Counts this tier's plots that are owned and uses that count as an index into the price
        // list; with two beginner plots owned, this returns the third price, 4. An unknown tier or
        // a fully owned tier returns 0.
        int unlocked = (int) PLOTS.stream().filter(plot -> plot.tier().equals(tier) && unlockedPlots.contains(plot.id())).count();
        int[] costs = PLOT_COSTS.get(tier);
        return costs == null || unlocked >= costs.length ? 0 : costs[unlocked];
    }

    // --- derived -----------------------------------------------------------

    int milestoneSum() {
        // Rows with tier -1 add 0 rather than lowering the sum.
        int sum = 0;
        for (CropRow row : crops) {
            sum += Math.max(0, row.tier());
        }
        return sum;
    }

    int maxedCrops() {
        int maxed = 0;
        for (CropRow row : crops) {
            if (row.maxed()) {
                maxed++;
            }
        }
        return maxed;
    }

    /**
     * Returns the first row for the crop, or null when the crop has no row.
     */
    @Nullable CropRow crop(GardenStatic.Crop crop) {
        for (CropRow row : crops) {
            if (row.crop() == crop) {
                return row;
            }
        }
        return null;
    }

    /** Upgrade level stored under the bare name or with a greenhouse_ prefix. */
    private static long upgrade(@Nullable JsonObject object, String name) {
        // The first key that matches either spelling, ignoring case, supplies the value; 0 if none
        // does.
        if (object == null) {
            return 0;
        }
        for (String key : object.keySet()) {
            if (key.equalsIgnoreCase(name) || key.equalsIgnoreCase("greenhouse_" + name)) {
                return PvJson.getLong(object, key, 0);
            }
        }
        return 0;
    }

    /** Largest value among all keys that match the crop. */
    private static long longOf(@Nullable JsonObject object, GardenStatic.Crop crop) {
        if (object == null) {
            return 0;
        }
        // Takes the largest value among keys accepted by Crop.matches, so values stored under
        // several matching keys are not added together; 0 when nothing matches.
        long best = 0;
        for (String key : object.keySet()) {
            if (crop.matches(key)) {
                best = Math.max(best, PvJson.getLong(object, key, 0));
            }
        }
        return best;
    }

    /** XP into the current tier, for tables where each level costs its own tier. */
    static Progress perLevel(long[] table, long xp) {
        // Each table entry is the cost of one level. With table {100, 200} and xp 150, the running
        // total reaches 100 (not above 150) and then 300, giving level 1 with 50 into a need of
        // 200. XP at or above the full sum returns level table.length, maxed, with the surplus as
        // into.
        long cumulative = 0;
        for (int level = 0; level < table.length; level++) {
            cumulative += table[level];
            if (xp < cumulative) {
                long floor = cumulative - table[level];
                return new Progress(level, xp - floor, table[level], false);
            }
        }
        return new Progress(table.length, xp - cumulative, 0, true);
    }

    /** Visitor progress against a tier list of absolute thresholds. */
    static Progress cumulative(long[] tiers, long value) {
        // Thresholds are absolute, with index 0 as the base. With tiers {0, 10, 50} and value 30,
        // the result is tier 1 with 20 into a need of 40. A value of 60 reaches the last threshold
        // and returns tier 2, maxed, with 10 as the surplus.
        int tier = 0;
        for (int level = 1; level < tiers.length; level++) {
            if (value >= tiers[level]) {
                tier = level;
            } else {
                break;
            }
        }
        if (tier >= tiers.length - 1) {
            return new Progress(tier, value - tiers[tiers.length - 1], 0, true);
        }
        return new Progress(tier, value - tiers[tier], tiers[tier + 1] - tiers[tier], false);
    }
}
