/*
 * Reads the coop and member profile JSON once, in the constructor, into final fields for the Misc
 * tab. Missing values become -1 or 0 depending on the field, so the view can tell absent from zero
 * where that matters. Skill averages come from HomeSkillCaps and slayer levels from LevelFinder.
 * Kill and death counts are grouped per mob into sorted Mob records with spawn-egg icons.
 * maxFairySouls is separate: it lazily reads a repo constants file and keeps the result in static
 * fields shared by every instance until the repo generation changes.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * One-shot reads of the profile-viewer API payloads for the Misc tab. Anything absent parses to
 * negative/zero sentinels so the view can omit or dash the cell.
 */
final class MiscStatsData {
    /**
     * Order matters: slayerLevels uses the same indexes, and each name is capitalized for the
     * LevelFinder lookup.
     */
    static final String[] SLAYERS = {"wolf", "zombie", "spider", "enderman", "blaze", "vampire"};

    // Profile-section summary numbers (-1 sentinel = missing)
    final double purse;
    final double coopBank;
    final double personalBank;
    final long firstJoin;
    final boolean cookie;
    /**
     * Kept apart from cookie so a missing field can be shown differently from an inactive buff.
     */
    final boolean hasCookieField;
    final long fairySouls;
    final long fairyUnspent;
    final long fairyExchanges;
    // Detailed blocks
    final boolean skillsOff;
    final double skillAverage;
    final double trueSkillAverage;
    final double slayerAverage;
    final long slayerXp;
    final long[] slayerLevels = new long[SLAYERS.length];
    final long itemsFished;
    final long treasures;
    final long largeTreasures;
    final long seaCreatures;
    final long seaCreatureKills;
    final long oresMined;
    final @Nullable Map<String, Long> essences;
    final long totalEssence;
    final List<Mob> kills;
    final List<Mob> deaths;
    final long totalKills;
    final long totalDeaths;
    final boolean hasAnything;

    MiscStatsData(@Nullable JsonObject coop, @Nullable JsonObject profile) {
        purse = PvJson.getDouble(profile, "currencies.coin_purse", -1);
        coopBank = PvJson.getDouble(coop, "banking.balance", -1);
        personalBank = PvJson.getDouble(profile, "profile.bank_account", -1);
        firstJoin = PvJson.getLong(profile, "profile.first_join", 0);
        hasCookieField = PvJson.has(profile, "profile.cookie_buff_active");
        // Only a value whose string form is exactly "true" counts as active.
        cookie = "true".equals(PvJson.getString(profile, "profile.cookie_buff_active"));
        fairySouls = PvJson.getLong(profile, "fairy_soul.total_collected", 0);
        fairyUnspent = PvJson.getLong(profile, "fairy_soul.unspent_souls", -1);
        fairyExchanges = PvJson.getLong(profile, "fairy_soul.fairy_exchanges", -1);

        // Skills count as off when the experience block lacks the combat key.
        JsonObject xp = PvJson.object(profile, "player_data.experience");
        skillsOff = xp == null || !xp.has("SKILL_COMBAT");
        double[] skill = skillsOff ? null
                : HomeSkillCaps.averages(coop != null ? coop : new JsonObject(), profile);
        skillAverage = skill != null ? skill[0] : 0;
        trueSkillAverage = skill != null ? skill[1] : 0;

        double weightedSum = 0;
        long bossXp = 0;
        for (int i = 0; i < SLAYERS.length; i++) {
            long xpAmount = PvJson.getLong(profile, "slayer.slayer_bosses." + SLAYERS[i] + ".xp", 0);
            bossXp += xpAmount;
            var slayer = LevelFinder.getLevelInfo(capitalize(SLAYERS[i]), xpAmount);
            slayerLevels[i] = slayer.level;
            // Partial progress is added only below a full level: level 5 with fill 0.4 adds 5.4,
            // while a fill of 1.0 or more adds just the level.
            weightedSum += slayer.level + (slayer.fill < 1.0 ? slayer.fill : 0);
        }
        // Always divides by all six bosses, so untouched slayers pull the average down: 5.4 alone
        // gives 0.9.
        slayerAverage = weightedSum / SLAYERS.length;
        slayerXp = bossXp;

        itemsFished = PvJson.getLong(profile, "player_stats.items_fished.total", 0);
        treasures = PvJson.getLong(profile, "player_stats.items_fished.treasure", 0);
        largeTreasures = PvJson.getLong(profile, "player_stats.items_fished.large_treasure", 0);
        seaCreatures = PvJson.getLong(profile, "player_stats.pets.milestone.sea_creatures_killed", 0);
        seaCreatureKills = PvJson.getLong(profile, "player_stats.sea_creature_kills", -1);
        oresMined = PvJson.getLong(profile, "player_stats.pets.milestone.ores_mined", 0);

        // Essence: owned types sorted by key, current amounts.
        JsonObject essenceJson = PvJson.object(profile, "currencies.essence");
        Map<String, Long> essenceMap = null;
        long essenceTotal = 0;
        // A null map means the essence block is absent; a present but empty block yields an empty
        // map and a total of 0.
        if (essenceJson != null) {
            essenceMap = new LinkedHashMap<>();
            // Sorting the keys first and using a LinkedHashMap keeps the types alphabetical; they
            // are stored uppercased.
            for (String type : essenceJson.keySet().stream().sorted().toList()) {
                long amount = PvJson.getLong(essenceJson, type + ".current", 0);
                essenceMap.put(type.toUpperCase(Locale.ROOT), amount);
                essenceTotal += amount;
            }
        }
        essences = essenceMap;
        totalEssence = essenceTotal;

        JsonObject kills = PvJson.object(profile, "player_stats.kills");
        JsonObject deaths = PvJson.object(profile, "player_stats.deaths");
        this.kills = mobs(kills);
        this.deaths = mobs(deaths);
        totalKills = total(kills, this.kills);
        totalDeaths = total(deaths, this.deaths);

        // kills here is the local JSON object, not the field, so an empty kills block still counts
        // as data.
        hasAnything = profile != null && (firstJoin > 0 || fairySouls > 0
                || !skillsOff || slayerXp > 0 || essences != null || kills != null);
    }

    private static long total(@Nullable JsonObject json, List<Mob> mobs) {
        long computed = mobs.stream().mapToLong(Mob::count).sum();
        // A stored total wins over the summed counts; the sum is also the fallback if that total
        // cannot be read.
        return json != null && json.has("total") ? PvJson.getLong(json, "total", computed) : computed;
    }

    private static List<Mob> mobs(@Nullable JsonObject json) {
        Map<String, Long> grouped = new LinkedHashMap<>();
        if (json != null) {
            for (var entry : json.entrySet()) {
                // The total entry and nested values are skipped, and primitives that are not
                // numbers throw below and are skipped too.
                if (entry.getKey().equals("total") || !entry.getValue().isJsonPrimitive()) continue;
                long count;
                try {
                    count = entry.getValue().getAsLong();
                } catch (Exception ignored) {
                    continue;
                }
                // Merge numbered variants (a trailing _<digits>) into one entry per mob.
                String mob = entry.getKey().replaceAll("_\\d+$", "");
                grouped.merge(mob, count, Long::sum);
            }
        }
        List<Mob> mobs = new ArrayList<>();
        for (var entry : grouped.entrySet()) {
            mobs.add(new Mob(entry.getKey(), mobName(entry.getKey()), entry.getValue(), mobIcon(entry.getKey())));
        }
        // List.sort is stable, so mobs with equal counts keep their first-seen order.
        mobs.sort(Comparator.comparingLong(Mob::count).reversed());
        return List.copyOf(mobs);
    }

    /** Mob display name in title case. */
    static String mobName(String mob) {
        return MiscText.titleCase(mob);
    }

    /** A spawn egg for a mob id, or an empty stack when no egg exists. */
    private static ItemStack mobIcon(String mob) {
        String snake = mob.toLowerCase(Locale.ROOT);
        String[] parts = snake.split("_");
        // Tries the whole id, then its last word, then its first: skeleton_horse tries
        // skeleton_horse, horse, then skeleton. A one-word id tries the same name three times.
        for (String candidate : new String[]{snake, parts[parts.length - 1], parts[0]}) {
            try {
                var id = Identifier.withDefaultNamespace(candidate + "_spawn_egg");
                var item = BuiltInRegistries.ITEM.getValue(id);
                if (item != null && item != Items.AIR) {
                    return new ItemStack(item);
                }
            } catch (Exception ignored) {
            }
        }
        return ItemStack.EMPTY;
    }

    static String capitalize(String value) {
        // Only the first character changes: enderman becomes Enderman.
        return value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.ENGLISH) + value.substring(1);
    }

    /** "Max Souls" from the repo file, cached per repo generation; -1 when unavailable. */
    private static volatile long maxSouls = -1;
    private static volatile int maxSoulsGeneration = -1;

    long maxFairySouls() {
        int gen = NeuRepoManager.generation();
        if (gen != maxSoulsGeneration) {
            maxSoulsGeneration = gen;
            // Reset before reading, so a missing file, a missing key or a failed read leaves -1
            // for this generation.
            maxSouls = -1;
            try {
                var file = NeuRepoManager.file("constants/fairy_souls.json");
                if (file != null) {
                    // The reader is closed by try-with-resources, and any I/O, parse or type error
                    // is caught by the outer catch.
                    try (var reader = Files.newBufferedReader(file.getFsPath())) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        if (json.has("Max Souls")) {
                            maxSouls = json.get("Max Souls").getAsLong();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return maxSouls;
    }

    /**
     * id is the merged key used for grouping, name its title-cased form, and icon may be
     * ItemStack.EMPTY when no spawn egg matched.
     */
    record Mob(String id, String name, long count, ItemStack icon) {
    }
}
