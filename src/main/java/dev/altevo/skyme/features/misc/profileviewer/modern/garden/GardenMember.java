/*
 * Turns one member's saved profile JSON into garden figures: copper, larva, Jacob's perks and
 * medals, a capped farming level, per-crop contest stats, chip levels, decoded toolkit hoes and
 * greenhouse mutation sets. All the work happens once in the constructor. It first fills crops
 * with fresh CropStats, then readBrackets, readPersonalBests and readContests write into those
 * slots by GardenStatic.cropIndex, skipping any negative index. A missing section leaves zero,
 * false or empty values, and the chipsKnown, toolkitKnown and mutationsKnown flags tell an absent
 * section apart from a real zero.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** One member's garden-related profile fields. */
final class GardenMember {

    // ── garden_player_data / jacobs_contest ─────────────────────────────────────────────────
    final boolean hasGardenPlayerData;
    final long copper;
    final int larva;

    final boolean hasJacob;
    final int levelCapPerk;
    final int doubleDrops;
    final boolean personalBestsUnlocked;
    final int[] medalsInventory = new int[3]; // bronze, silver, gold
    /**
     * Counted in readContests before the crop check, so contests whose crop id resolves to no
     * index still add to these totals.
     */
    final int[] earnedMedals = new int[5]; // history-derived: contests per medal tier

    // ── player_data ─────────────────────────────────────────────────
    final long farmingXp;
    /**
     * Example: XP worth level 55 with a level cap perk of 3 gives min(55, 53) = 53.
     */
    final int farmingLevel; // skill level, capped at 60 and at 50 + the level cap perk

    // ── per-crop data, index-aligned to GardenStatic.CROPS ──────────────────────────────────
    final CropStats[] crops = new CropStats[GardenStatic.CROPS.size()];

    /**
     * Mutable tallies that the constructor's readers write into; they are never replaced after
     * construction.
     */
    static final class CropStats {
        int contests; // total participations
        int unclaimed; // contests without a claimed position
        int best; // best placement (1-based), 0 = none on record
        int bestParticipants; // participant count of the best contest
        final int[] medals = new int[5]; // claimed medals by tier
        /**
         * Raised by both unique_brackets and claimed medals, always through Math.max, so the order
         * of the two readers doesn't change the result.
         */
        int bracket; // highest bracket tier, 0-5
        long personalBest; // Personal Best record size, 0 = none
    }

    // ── a played (or still-unclaimed) contest ───────────────────────────────────────────────
    /** One contest entry. */
    record Contest(int crop, String cropId, int year, int month, int day, long collected,
            String medal, int position, int participants, boolean claimed) {

        /** Leaderboard place, 1-based (the profile stores 0-based); 0 = unclaimed. */
        int placement() {
            // Example: stored position 0 gives placement 1, and the default -1 for a missing
            // claimed_position gives 0.
            return position >= 0 ? position + 1 : 0;
        }

        /** Approximate wall-clock start in epoch millis, derived from the SkyBlock calendar date. */
        long start() {
            // Derived from a 20-minute day (1,200,000 ms), 31-day month (37,200,000 ms) and
            // 12-month year (446,400,000 ms); the int year is widened to long before multiplying,
            // so it cannot overflow.
            return 1560275700000L + year * 446400000L + (month - 1L) * 37200000L + (day - 1L) * 1200000L;
        }

        String date() {
            // A month outside 1–12 falls back to "Month N" instead of indexing out of range, and
            // the stored 0-based year is shown one higher, so year 0 reads "Year 1".
            String m = month >= 1 && month <= 12 ? GardenStatic.MONTHS[month - 1] : "Month " + month;
            return m + " " + day + ", Year " + (year + 1);
        }

        String shortDate() {
            String m = month >= 1 && month <= 12 ? GardenStatic.MONTHS[month - 1] : "M" + month;
            return m + " " + day + ", Y" + (year + 1);
        }
    }

    /**
     * Filled by readContests and then sorted newest first by start().
     */
    final List<Contest> contests = new ArrayList<>();

    // ── garden chips (index-aligned to GardenStatic.CHIPS) ──────────────────────────────────
    final int[] chips = new int[GardenStatic.CHIPS.length];
    final boolean chipsKnown; // the profile carries a player_data.garden_chips section at all

    // ── farming toolkit (decoded hoes, per crop) ────────────────────────────────────────────
    final boolean toolkitKnown; // the profile carries a garden_player_data.farming_toolkit section
    final boolean toolkitUnlocked; // the toolkit's IS_UNLOCKED flag
    final Map<Integer, List<ItemStack>> toolkit = new LinkedHashMap<>(); // crop index → decoded hoes, in order
    /**
     * Identity-based, so two hoes that compare equal stay distinct; toolkitStored relies on the
     * exact stack instances that decode added here.
     */
    final Set<ItemStack> toolkitInUse = Collections.newSetFromMap(new IdentityHashMap<>()); // hoes flagged in IN_USE

    // ── mutation knowledge ──────────────────────────────────────────────────────────────────
    final Set<String> discovered = new HashSet<>();
    final Set<String> analyzed = new HashSet<>();
    /**
     * True as soon as either key is present, even if both lists are empty.
     */
    final boolean mutationsKnown; // the profile carries either greenhouse crop list

    GardenMember(JsonObject profile) {
        // Must run before the readers below, which write into crops[index] without any null check.
        for (int index = 0; index < crops.length; index++) crops[index] = new CropStats();

        // ── garden_player_data ──────────────────────────────────────────────────────────────
        JsonObject gardenPlayerData = PvJson.object(profile, "garden_player_data");
        hasGardenPlayerData = gardenPlayerData != null;
        copper = PvJson.getLong(gardenPlayerData, "copper", 0);
        larva = (int) PvJson.getLong(gardenPlayerData, "larva_consumed", 0);

        // ── jacobs_contest ──────────────────────────────────────────────────────────────────
        JsonObject jacob = PvJson.object(profile, "jacobs_contest");
        hasJacob = jacob != null;
        // Out-of-range stored perks are pinned into the range, so a bad value of 25 reads as 10.
        levelCapPerk = Math.clamp(PvJson.getLong(jacob, "perks.farming_level_cap", 0), 0, 10);
        doubleDrops = Math.clamp(PvJson.getLong(jacob, "perks.double_drops", 0), 0, 15);
        personalBestsUnlocked = bool(PvJson.get(jacob, "perks.personal_bests"));

        // ── player_data ─────────────────────────────────────────────────────────────────────
        farmingXp = PvJson.getLong(profile, "player_data.experience.SKILL_FARMING", 0);
        int skillLevel = Math.min(LevelFinder.getLevelInfo("Farming", farmingXp).level, 60);
        farmingLevel = Math.min(skillLevel, 50 + levelCapPerk); // the perks raise the farming level cap up to +10

        String[] medalNames = {"bronze", "silver", "gold"};
        // A missing medal count reads as 0 for that tier.
        for (int tier = 0; tier < 3; tier++) medalsInventory[tier] = (int) PvJson.getLong(jacob, "medals_inv." + medalNames[tier], 0);

        // uniqueBrackets is declared below these methods, but field initializers run before the
        // constructor body, so the array already exists here.
        readBrackets(jacob);
        readPersonalBests(jacob);
        readContests(jacob);
        // ── garden chips ──────────────────────────────────────────────────────────────────────
        JsonObject chipData = PvJson.object(profile, "player_data.garden_chips");
        chipsKnown = chipData != null;
        if (chipData != null) for (String id : chipData.keySet()) {
            String key = GardenStatic.chipKey(id);
            for (int index = 0; index < GardenStatic.CHIPS.length; index++) if (GardenStatic.CHIPS[index][0].equals(key)) {
                JsonElement entry = chipData.get(id);
                // An object entry such as {"level": 7} gives 7, while a bare primitive 7.6 is
                // rounded by safeLong to 8; anything else counts as 0.
                long level = entry instanceof JsonObject object ? PvJson.getLong(object, "level", 0)
                    : entry != null && entry.isJsonPrimitive() ? safeLong(entry) : 0;
                chips[index] = Math.clamp(level, 0, 20); // chip levels cap at 20
            }
        }

        // ── farming toolkit ───────────────────────────────────────────────────────────────────
        JsonObject toolkitNode = PvJson.object(gardenPlayerData, "farming_toolkit");
        toolkitKnown = toolkitNode != null;
        // A section without IS_UNLOCKED, or with an unparseable one, still counts as known but
        // locked.
        toolkitUnlocked = toolkitNode != null && bool(toolkitNode.get("IS_UNLOCKED"));
        if (toolkitNode != null) readToolkit(toolkitNode);

        // ── mutation knowledge ────────────────────────────────────────────────────────────────
        mutationsKnown = gardenPlayerData != null
            && (gardenPlayerData.has("discovered_greenhouse_crops") || gardenPlayerData.has("analyzed_greenhouse_crops"));

        for (JsonElement value : PvJson.array(gardenPlayerData, "discovered_greenhouse_crops"))
            if (value.isJsonPrimitive()) discovered.add(value.getAsString().toUpperCase(Locale.ROOT));
        for (JsonElement value : PvJson.array(gardenPlayerData, "analyzed_greenhouse_crops"))
            if (value.isJsonPrimitive()) analyzed.add(value.getAsString().toUpperCase(Locale.ROOT));
        // Every analyzed crop also counts as discovered, even if the discovered list omits it.
        discovered.addAll(analyzed);
    }

    private void readBrackets(@Nullable JsonObject jacob) {
        JsonObject brackets = PvJson.object(jacob, "unique_brackets");
        if (brackets == null) return;
        for (int tier = 0; tier < 5; tier++) {
            JsonElement value = brackets.get(GardenStatic.MEDALS[tier]);
            // Tries the key as MEDALS stores it first, then its uppercase form.
            if (value == null) value = brackets.get(GardenStatic.MEDALS[tier].toUpperCase(Locale.ROOT));
            if (value instanceof JsonArray list) {
                Set<Integer> unique = new HashSet<>();
                for (JsonElement id : list) {
                    int index = id.isJsonPrimitive() ? GardenStatic.cropIndex(id.getAsString()) : -1;
                    // The set ignores duplicate crops within one tier, and tier index 2 raises
                    // that crop's bracket to at least 3.
                    if (index >= 0 && unique.add(index)) crops[index].bracket = Math.max(crops[index].bracket, tier + 1);
                }
                // Only written when the tier's value is an array; otherwise that tier stays 0.
                uniqueBrackets[tier] = unique.size();
            }
        }
    }

    final int[] uniqueBrackets = new int[5]; // how many crops sit in each tier

    private void readPersonalBests(@Nullable JsonObject jacob) {
        JsonObject records = PvJson.object(jacob, "personal_bests");
        if (records == null) return;
        for (String id : records.keySet()) {
            int index = GardenStatic.cropIndex(id);
            // If several keys resolve to the same crop, the larger record wins.
            if (index >= 0) crops[index].personalBest = Math.max(crops[index].personalBest, PvJson.getLong(records, id, 0));
        }
    }

    private void readContests(@Nullable JsonObject jacob) {
        JsonObject node = PvJson.object(jacob, "contests");
        if (node == null) return;
        for (String key : node.keySet()) {
            if (!(node.get(key) instanceof JsonObject entry)) continue;
            // key format: year:month_day:CROP
            String[] split = key.split(":", 3);
            if (split.length < 3) continue;
            int year, month;
            int day;
            try {
                year = Integer.parseInt(split[0]);
                String[] md = split[1].split("_");
                month = Integer.parseInt(md[0]);
                // A key without "_day" defaults to day 1.
                day = md.length > 1 ? Integer.parseInt(md[1]) : 1;
            } catch (NumberFormatException malformed) {
                // A malformed date drops the whole entry: it is neither listed nor counted.
                continue;
            }
            int crop = GardenStatic.cropIndex(split[2]);
            String medal = PvJson.getString(entry, "claimed_medal");
            medal = medal == null ? "" : medal.toLowerCase(Locale.ROOT);
            int position = entry.has("claimed_position") ? (int) PvJson.getLong(entry, "claimed_position", -1) : -1;
            int participants = (int) PvJson.getLong(entry, "claimed_participants", 0);
            // Claimed is also true when only claimed_rewards is set, so a claimed contest can
            // still have placement 0.
            boolean claimed = entry.has("claimed_position") || bool(entry.get("claimed_rewards"));

            Contest contest = new Contest(crop, split[2], year, month, day,
                PvJson.getLong(entry, "collected", 0), medal, position, participants, claimed);
            contests.add(contest);

            int tier = medalIndex(medal);
            if (tier >= 0) earnedMedals[tier]++;
            // Contests for unknown crops stay in the list with crop -1 but add nothing to per-crop
            // stats.
            if (crop < 0) continue;
            CropStats stats = crops[crop];
            stats.contests++;
            if (contest.placement() <= 0) stats.unclaimed++;
            else if (stats.best == 0 || contest.placement() < stats.best) {
                stats.best = contest.placement();
                stats.bestParticipants = participants;
            }
            if (tier >= 0) {
                stats.medals[tier]++;
                stats.bracket = Math.max(stats.bracket, tier + 1);
            }
        }
        // List.sort is stable, so contests with equal start times keep their keySet order.
        contests.sort(Comparator.comparingLong(Contest::start).reversed());
    }

    /** Decodes the per-crop hoe collections and marks the hoes the IN_USE map flags for their slot. */
    private void readToolkit(JsonObject toolkitNode) {
        JsonObject inUse = toolkitNode.get("IN_USE") instanceof JsonObject map ? map : null;
        // One loader is shared by every hoe decoded in this toolkit.
        ItemLoader loader = new ItemLoader();
        for (String key : toolkitNode.keySet()) {
            // Flag keys are skipped in any letter case so they are never treated as crop ids.
            if (key.equalsIgnoreCase("IS_UNLOCKED") || key.equalsIgnoreCase("IN_USE")) continue;
            int crop = GardenStatic.cropIndex(key);
            if (crop < 0) continue;
            JsonElement node = toolkitNode.get(key);
            // The IN_USE entry for a crop uses the same key as the crop's hoe collection, with
            // slot numbers as string keys.
            JsonObject using = inUse != null && inUse.get(key) instanceof JsonObject map ? map : null;
            // computeIfAbsent lets two keys that resolve to the same crop append to one list.
            List<ItemStack> hoes = toolkit.computeIfAbsent(crop, id -> new ArrayList<>());
            if (node instanceof JsonArray list) {
                for (int index = 0; index < list.size(); index++) hoes.add(decode(loader, list.get(index), using, index));
            } else if (node instanceof JsonObject object) {
                // An object holding data is a single hoe in slot 0; otherwise its keys are read as
                // slot numbers, and non-numeric keys are ignored.
                if (object.has("data")) hoes.add(decode(loader, object, using, 0));
                else {
                    List<Integer> slots = new ArrayList<>();
                    for (String slot : object.keySet()) {
                        try {
                            slots.add(Integer.parseInt(slot));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // Numeric order, so slots "10" and "2" decode as 2 then 10 rather than the
                    // lexical 10 then 2.
                    slots.sort(null);
                    for (int slot : slots) hoes.add(decode(loader, object.get(String.valueOf(slot)), using, slot));
                }
            } else if (node != null && node.isJsonPrimitive()) hoes.add(decode(loader, node, using, 0));
        }
    }

    private ItemStack decode(ItemLoader loader, @Nullable JsonElement node, @Nullable JsonObject using, int slot) {
        JsonObject itemData;
        if (node instanceof JsonObject object && object.has("data")) itemData = object;
        else if (node != null && node.isJsonPrimitive() && !node.getAsString().isBlank()) {
            itemData = new JsonObject();
            itemData.addProperty("data", node.getAsString());
        } else return ItemStack.EMPTY;
        try {
            List<ItemStack> decoded = loader.loadItems(itemData);
            ItemStack stack = decoded.isEmpty() ? ItemStack.EMPTY : decoded.getFirst();
            // Only a non-empty stack whose slot flag reads true is marked in use.
            if (!stack.isEmpty() && using != null && bool(using.get(String.valueOf(slot)))) toolkitInUse.add(stack);
            return stack;
        } catch (Exception broken) {
            return ItemStack.EMPTY; // one unparseable hoe shouldn't hide the rest of the toolkit
        }
    }

    /** The decoded hoes that aren't flagged as in use. */
    List<ItemStack> toolkitStored() {
        List<ItemStack> stored = new ArrayList<>();
        // Empty placeholders and in-use hoes are skipped; the identity check matches the exact
        // instances decode recorded.
        for (List<ItemStack> hoes : toolkit.values())
            for (ItemStack stack : hoes)
                if (!stack.isEmpty() && !toolkitInUse.contains(stack)) stored.add(stack);
        return stored;
    }

    static long safeLong(JsonElement element) {
        try {
            // Numbers and numeric strings are rounded (3.5 gives 4); anything getAsDouble rejects
            // gives 0.
            return Math.round(element.getAsDouble());
        } catch (Exception not) {
            return 0;
        }
    }

    /**
     * An empty medal, as readContests stores for unclaimed contests, matches no tier and returns
     * -1.
     */
    static int medalIndex(String medal) {
        for (int tier = 0; tier < GardenStatic.MEDALS.length; tier++)
            if (GardenStatic.MEDALS[tier].equals(medal)) return tier;
        return -1;
    }

    /** The profile stores booleans inconsistently (true / "true" / 1). */
    static boolean bool(@Nullable JsonElement element) {
        // Example: true, "TRUE" and 1 give true; 0, "yes", arrays and null give false.
        if (element == null || !element.isJsonPrimitive()) return false;
        try {
            if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
            if (element.getAsJsonPrimitive().isNumber()) return element.getAsDouble() != 0;
            String text = element.getAsString();
            return "true".equalsIgnoreCase(text);
        } catch (Exception stale) {
            return false;
        }
    }
}
