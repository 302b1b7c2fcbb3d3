/*
 * Builds the miscellaneous-stats tiles for one profile, appending one Box per stat to the
 * inherited boxes list in constructor order, so the call order is the display order. Every value
 * is read through PvJson with a fallback, so missing sections show zeros, "?", "none" or "API off"
 * instead of failing. Skill and slayer averages are turned from XP into levels through LevelFinder
 * in two helpers, kills and deaths go through topList, and the fairy soul maximum is read from the
 * NEU repo each time a page is built.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Miscellaneous stats — bank, personal bank, join date, fairy souls, skill average,
 * slayer total, cookie buff, auctions, items fished, ores mined, essences, kills, deaths. */
public class MiscStatsPage extends InfoBoxPage {

    /**
     * ONE_DECIMAL always keeps one digit after the point (33 prints "33.0"), while TWO_DECIMALS
     * drops trailing zeros (33.50 prints "33.5", 33.0 prints "33").
     */
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.0");
    private static final DecimalFormat TWO_DECIMALS = new DecimalFormat("0.##");

    /** The 9 skills averaged for the AVG Skill LVL (name, base level cap). */
    private static final Object[][] AVERAGE_SKILLS = {
            {"TAMING", 50}, {"MINING", 60}, {"FORAGING", 50}, {"ENCHANTING", 60},
            {"FARMING", 50}, {"COMBAT", 60}, {"FISHING", 50}, {"ALCHEMY", 50}, {"CARPENTRY", 50}};
    /**
     * Lowercase names serve both as the JSON key under slayer.slayer_bosses and, capitalized, as
     * the LevelFinder key; the array length is the divisor of the slayer average.
     */
    private static final String[] SLAYERS = {
            "wolf", "zombie", "spider", "enderman", "blaze", "vampire"};

    public MiscStatsPage(JsonObject profile, JsonObject member) {
        // ── Bank / coins (shows "API off" when the banking API is inactive) ──
        double bank = PvJson.getDouble(profile, "banking.balance", -1);
        // The -1 fallbacks mark a missing value, so a stored balance of 0 still prints as 0, while
        // an absent one prints "API off" or "none".
        double personal = PvJson.getDouble(member, "profile.bank_account", -1);
        boxes.add(Box.text(new ItemStack(Items.GOLD_INGOT), "\u00a76Bank",
                bank >= 0 ? ProfileViewerUtils.numLetterFormat(bank) : "API off",
                List.of(title("Bank"),
                        line("\u00a77Co-op: \u00a76" + (bank >= 0 ? ProfileViewerUtils.INTEGER_NUMBERS.format(bank) : "API off")),
                        line("\u00a77Personal: \u00a76" + (personal >= 0 ? ProfileViewerUtils.INTEGER_NUMBERS.format(personal) : "none")))));

        // ── Join date ──
        long firstJoin = PvJson.getLong(member, "profile.first_join", 0);
        // Integer division by the milliseconds in a day floors the age, so 3 days and 20 hours
        // shows "3 days ago".
        long daysSince = firstJoin > 0 ? (System.currentTimeMillis() - firstJoin) / 86400000L : 0;
        boxes.add(Box.text(new ItemStack(Items.CLOCK), "\u00a7aJoined",
                firstJoin > 0 ? daysSince + " days ago" : "?",
                firstJoin > 0
                        ? List.of(title("Joined"),
                                line("\u00a77" + new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(firstJoin))),
                                line("\u00a7e" + daysSince + " \u00a77days ago"))
                        : List.of(title("Joined"), line("\u00a77Unknown"))));

        // ── Fairy souls ──
        long souls = PvJson.getLong(member, "fairy_soul.total_collected", 0);
        // An empty result leaves out the "/max" suffix, so the tile shows only the collected
        // count.
        OptionalLong maxSouls = maxFairySouls();
        boxes.add(Box.text(new ItemStack(Items.DYE.pink()), "\u00a7dFairy Souls",
                souls + (maxSouls.isPresent() ? "/" + maxSouls.getAsLong() : ""),
                List.of(title("Fairy Souls"),
                        line("\u00a77Collected: \u00a7d" + souls + (maxSouls.isPresent() ? "\u00a77/" + maxSouls.getAsLong() : "")))));

        // ── Skill average + slayer total ──
        addSkillAverage(profile, member);
        // Both helpers append their own boxes, which places them between the fairy souls and
        // cookie tiles.
        addSlayers(member);

        // ── Cookie buff ──
        boolean cookie = "true".equals(PvJson.getString(member, "profile.cookie_buff_active"));
        // Matching the string "true" accepts both a JSON boolean true and the string "true",
        // because getString returns the primitive's text; anything else, including a missing key,
        // counts as inactive.
        boxes.add(Box.text(new ItemStack(Items.COOKIE), "\u00a76Cookie Buff",
                cookie ? "\u00a7aActive" : "\u00a7cInactive",
                List.of(title("Cookie Buff"), line(cookie ? "\u00a7aActive" : "\u00a7cInactive"))));

        // ── Auctions ──
        JsonObject auction = PvJson.object(member, "player_stats.auctions");
        // auction may be null; PvJson and num then fall back to 0 for every field, so the summary
        // reads "0 / 0 won".
        boxes.add(Box.text(new ItemStack(Items.GOLDEN_HORSE_ARMOR), "\u00a76Auctions",
                PvJson.getLong(auction, "created", 0) + " \u00a77/ \u00a7r" + PvJson.getLong(auction, "won", 0) + " \u00a77won",
                List.of(title("Auctions"),
                        line("\u00a77Auction Bids: \u00a7e" + num(auction, "bids")),
                        line("\u00a77Highest Bid: \u00a76" + num(auction, "highest_bid")),
                        line("\u00a77Auctions Won: \u00a7e" + num(auction, "won")),
                        line("\u00a77Auctions Created: \u00a7e" + num(auction, "created")),
                        line("\u00a77Gold Spent: \u00a76" + num(auction, "gold_spent")),
                        line("\u00a77Gold Earned: \u00a76" + num(auction, "gold_earned")))));

        // ── Items fished (+ sea creature kills from the Dolphin milestone) ──
        JsonObject fished = PvJson.object(member, "player_stats.items_fished");
        // The sea creature count comes from the pet milestone path on the member, not from the
        // items_fished object.
        boxes.add(Box.text(new ItemStack(Items.FISHING_ROD), "\u00a7bItems Fished",
                ProfileViewerUtils.numLetterFormat(PvJson.getLong(fished, "total", 0)),
                List.of(title("Fishing"),
                        line("\u00a77Items Fished: \u00a7e" + num(fished, "total")),
                        line("\u00a77Treasures Fished: \u00a7e" + num(fished, "treasure")),
                        line("\u00a77Large Treasures: \u00a7e" + num(fished, "large_treasure")),
                        line("\u00a77Sea Creatures Killed \u00a78(Dolphin milestone)\u00a77: \u00a7e"
                                + num(member, "player_stats.pets.milestone.sea_creatures_killed")))));

        // ── Ores mined ──
        long ores = PvJson.getLong(member, "player_stats.pets.milestone.ores_mined", 0);
        boxes.add(Box.text(new ItemStack(Items.IRON_ORE), "\u00a77Ores Mined",
                ProfileViewerUtils.numLetterFormat(ores),
                List.of(title("Ores Mined"), line("\u00a7e" + ProfileViewerUtils.INTEGER_NUMBERS.format(ores)))));

        // ── Essences (total current across all types) ──
        JsonObject essences = PvJson.object(member, "currencies.essence");
        // Essence lore is built before the box because its length depends on how many essence
        // types the profile has.
        List<Component> essenceLore = new ArrayList<>();
        essenceLore.add(title("Essences"));
        long essenceTotal = 0;
        if (essences != null) {
            // Sorting the keys gives a stable alphabetical order in the lore, independent of the
            // JSON key order.
            List<String> names = essences.keySet().stream().sorted().toList();
            for (String type : names) {
                // Types without a current value add 0 to the total but still get a lore line.
                long current = PvJson.getLong(essences, type + ".current", 0);
                essenceTotal += current;
                essenceLore.add(line("\u00a77" + MiningPage.capitalize(type.toLowerCase(Locale.ENGLISH).replace('_', ' '))
                        + ": \u00a7d" + ProfileViewerUtils.INTEGER_NUMBERS.format(current)));
            }
        }
        // With no essence object the total is 0 and the lore holds only the title.
        boxes.add(Box.text(new ItemStack(Items.NETHER_STAR), "\u00a7dEssences",
                ProfileViewerUtils.numLetterFormat(essenceTotal),
                essenceLore));

        // ── Kills / Deaths ──
        boxes.add(topList(PvIcons.STONE_SWORD, "\u00a7cKills",
                PvJson.object(member, "player_stats.kills"), "K"));
        // Deaths use the same topList layout as kills, with "D" instead of "K" as the line prefix.
        boxes.add(topList(new ItemStack(Items.SKELETON_SKULL), "\u00a74Deaths",
                PvJson.object(member, "player_stats.deaths"), "D"));
    }

    /**
     * Adds exactly one box: either the "API OFF!" box or the averaged skill box.
     */
    private void addSkillAverage(JsonObject profile, JsonObject member) {
        JsonObject xp = PvJson.object(member, "player_data.experience");
        // SKILL_COMBAT serves as the sign that skill XP is exposed; without it no level is
        // computed and the method returns after the API-off box.
        if (xp == null || !xp.has("SKILL_COMBAT")) {
            boxes.add(Box.text(new ItemStack(Items.DIAMOND_SWORD), "\u00a7bSkill Avg", "API OFF!",
                    List.of(title("Skill Average"), line("\u00a7cSkills API is off"))));
            return;
        }
        double avgRounded = 0;
        double avgTrue = 0;
        // Each skill contributes a value capped at its level cap; the caps start from the table
        // and are adjusted below per skill.
        for (Object[] s : AVERAGE_SKILLS) {
            String skill = (String) s[0];
            int max = (int) s[1];
            if (skill.equals("FARMING")) {
                // Farming's cap rises by the Jacob's contest perk, e.g. a perk of 10 turns 50 into
                // 60.
                max += (int) PvJson.getLong(member, "jacobs_contest.perks.farming_level_cap", 0);
            }
            if (skill.equals("TAMING")) {
                // Taming's cap rises by one per sacrificed pet type, e.g. 3 entries turn 50 into
                // 53; a missing array adds 0.
                max += PvJson.array(member, "pets_data.pet_care.pet_types_sacrificed").size();
            }
            if (skill.equals("FORAGING")) {
                // Foraging ignores the table value and takes its cap entirely from HomeSkillCaps.
                max = HomeSkillCaps.foraging(profile, member);
            }
            LevelFinder.LevelInfo level = LevelFinder.getLevelInfo(MiningPage.capitalize(skill.toLowerCase(Locale.ENGLISH)),
                    PvJson.getLong(xp, "SKILL_" + skill, 0));
            // At or above the cap the value is clamped to the cap; below it the partial fill is
            // added only while fill is under 1, so level 24 with fill 0.4 gives 24.4.
            double value = level.level >= max ? max : level.level + (level.fill < 1 ? level.fill : 0);
            avgRounded += value;
            avgTrue += Math.floor(value);
        }
        // Floors to one decimal rather than rounding: values summing to 300.0 give 3000 / 9 =
        // 333.3, floored to 333, shown as 33.3.
        double rounded = Math.floor(10 * avgRounded / AVERAGE_SKILLS.length) / 10d;
        // The true average uses whole levels only, e.g. floors summing to 297 give 297 / 9 = 33.0.
        double trueAvg = avgTrue / AVERAGE_SKILLS.length;
        boxes.add(Box.text(new ItemStack(Items.DIAMOND_SWORD), "\u00a7bSkill Avg " + ONE_DECIMAL.format(rounded),
                "\u00a77True " + TWO_DECIMALS.format(trueAvg),
                List.of(title("Skill Average"),
                        line("\u00a77AVG Skill LVL: \u00a7e" + ONE_DECIMAL.format(rounded)),
                        line("\u00a77True AVG Skill LVL: \u00a7e" + TWO_DECIMALS.format(trueAvg)),
                        line("\u00a78Taming, Mining, Foraging, Enchanting, Farming,"),
                        line("\u00a78Combat, Fishing, Alchemy and Carpentry"))));
    }

    /**
     * Sums raw XP and fractional levels across all six slayers, including those with 0 XP, which
     * still count toward the divisor.
     */
    private void addSlayers(JsonObject member) {
        double total = 0;
        long totalXp = 0;
        for (String slayer : SLAYERS) {
            long xp = PvJson.getLong(member, "slayer.slayer_bosses." + slayer + ".xp", 0);
            totalXp += xp;
            LevelFinder.LevelInfo level = LevelFinder.getLevelInfo(MiningPage.capitalize(slayer), xp);
            // Adding the fill only when it is below 1 makes a fully filled level count as its
            // whole level, e.g. level 4 with fill 0.25 adds 4.25.
            total += level.level + (level.fill < 1 ? level.fill : 0);
        }
        double avg = total / SLAYERS.length;
        boxes.add(Box.text(new ItemStack(Items.ROTTEN_FLESH), "\u00a7cSlayers",
                "\u00a77Avg \u00a7r" + TWO_DECIMALS.format(avg),
                List.of(title("Slayers"),
                        line("\u00a77AVG Slayer LVL: \u00a7e" + TWO_DECIMALS.format(avg)),
                        line("\u00a77Total Slayer XP: \u00a76" + ProfileViewerUtils.INTEGER_NUMBERS.format(totalXp)))));
    }

    /** Builds a sorted kills/deaths card: top 15 plus a total. */
    private static Box topList(ItemStack icon, String name, @Nullable JsonObject stats, String prefix) {
        // With null stats the list stays empty and the total is 0, so the card shows only its name
        // line.
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>();
        long sum = 0;
        if (stats != null) {
            for (Map.Entry<String, JsonElement> e : stats.entrySet()) {
                // Nested objects and the "total" key are skipped, so only plain per-mob counts are
                // listed and summed.
                if (!e.getValue().isJsonPrimitive() || e.getKey().equals("total")) continue;
                entries.add(e);
                sum += e.getValue().getAsLong();
            }
        }
        // A stored "total" wins over the computed sum; the sum is used when the key is absent or
        // unreadable.
        long total = stats != null && stats.has("total") ? PvJson.getLong(stats, "total", sum) : sum;
        // Sorting by numeric value, descending, puts the largest counts first, so the cap below
        // keeps the top entries.
        entries.sort(Comparator.<Map.Entry<String, JsonElement>>comparingDouble(e -> e.getValue().getAsDouble()).reversed());
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal(name));
        // At most 15 entries are listed; with 20 entries, 15 lines appear followed by "... and 5
        // more".
        int max = Math.min(15, entries.size());
        for (int i = 0; i < max; i++) {
            Map.Entry<String, JsonElement> e = entries.get(i);
            lore.add(line("\u00a77" + prefix + ": " + MiningPage.capitalize(e.getKey().replace('_', ' '))
                    + ": \u00a7e" + ProfileViewerUtils.INTEGER_NUMBERS.format(e.getValue().getAsLong())));
        }
        if (entries.size() > max) {
            lore.add(line("\u00a78... and " + (entries.size() - max) + " more"));
        }
        return Box.text(icon, name, ProfileViewerUtils.numLetterFormat(total) + " \u00a77total", lore);
    }

    /**
     * A missing object or key formats as 0 rather than being left out.
     */
    private static String num(@Nullable JsonObject obj, String key) {
        return ProfileViewerUtils.INTEGER_NUMBERS.format(PvJson.getLong(obj, key, 0));
    }

    /** Reads "Max Souls" from the NEU repo's fairy souls constant. */
    private static OptionalLong maxFairySouls() {
        // Any failure while locating, reading or parsing the repo file yields an empty result
        // instead of an exception.
        try {
            NEURepoFile file = NeuRepoManager.file("constants/fairy_souls.json");
            // A null file means the repo doesn't provide the constant, so no maximum is shown.
            if (file == null) return OptionalLong.empty();
            try (BufferedReader reader = Files.newBufferedReader(file.getFsPath())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // The try-with-resources closes the reader before the result is returned; a
                // missing "Max Souls" key also gives an empty result.
                return json.has("Max Souls") ? OptionalLong.of(json.get("Max Souls").getAsLong()) : OptionalLong.empty();
            }
        } catch (Exception e) {
            return OptionalLong.empty();
        }
    }
}
