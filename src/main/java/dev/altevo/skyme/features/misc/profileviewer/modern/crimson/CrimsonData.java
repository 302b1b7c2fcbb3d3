/*
 * Reads a profile JSON object once, in the constructor, into final fields and fixed-size arrays
 * covering faction reputation, Kuudra runs, dojo scores, quests, the matriarch and the abiphone.
 * The instance methods only read those fields, so no call order is needed beyond construction. The
 * static lookup tables are parallel arrays that share one index per tier, test, belt or miniboss.
 * The static helpers turn raw quest and miniboss ids into display names and item ids by searching
 * those same tables.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Every Crimson/Kuudra/Abiphone fact the panel shows, read from the profile once. */
final class CrimsonData {

    /**
     * KUUDRA_KEYS, KUUDRA_NAMES, KUUDRA_KEY_ITEMS and KUUDRA_REP are parallel by tier index 0 to
     * 4, which also matches the five slots of kuudraRuns and kuudraWaves.
     */
    static final String[] KUUDRA_KEYS = {"none", "hot", "burning", "fiery", "infernal"};
    static final String[] KUUDRA_NAMES = {"Basic", "Hot", "Burning", "Fiery", "Infernal"};
    static final String[] KUUDRA_KEY_ITEMS = {
        "KUUDRA_TIER_KEY", "KUUDRA_HOT_TIER_KEY", "KUUDRA_BURNING_TIER_KEY",
        "KUUDRA_FIERY_TIER_KEY", "KUUDRA_INFERNAL_TIER_KEY"};
    /**
     * highestUnlockedTier takes the last index whose value is reached; for example, a reputation
     * of 3500 reaches index 2, Burning.
     */
    static final int[] KUUDRA_REP = {0, 1000, 3000, 7000, 12000};
    /**
     * collectionTier counts how many of these thresholds the weighted collection meets, giving a
     * result from 0 to 5.
     */
    static final int[] COLLECTION_TIERS = {10, 100, 500, 2000, 5000};
    /**
     * Each row holds the key suffix for the dojo_points_ and dojo_time_ fields, the test name that
     * questIcon searches for in lowercase, and the item id it returns.
     */
    static final String[][] DOJO = {
        {"mob_kb", "Force", "STICK"}, {"wall_jump", "Stamina", "RABBIT_FOOT"},
        {"archer", "Mastery", "BOW"}, {"sword_swap", "Discipline", "DIAMOND_SWORD"},
        {"snake", "Swiftness", "LEASH"}, {"lock_head", "Control", "EYE_OF_ENDER"},
        {"fireball", "Tenacity", "FIREBALL"}};
    static final String[] GRADES = {"F", "D", "C", "B", "A", "S"};
    /**
     * BELT_POINTS, BELTS and BELT_ITEMS share one index; belt() returns that index, so a total of
     * 4500 gives 3, Blue.
     */
    static final int[] BELT_POINTS = {0, 1000, 2000, 4000, 6000, 7000};
    static final String[] BELTS = {"None", "Yellow", "Green", "Blue", "Brown", "Black"};
    static final String[] BELT_ITEMS = {
        "DOJO_WHITE_BELT", "DOJO_YELLOW_BELT", "DOJO_GREEN_BELT",
        "DOJO_BLUE_BELT", "DOJO_BROWN_BELT", "DOJO_BLACK_BELT"};
    /**
     * REP_POINTS is paired with REP_TITLES by index; repIndex maps any value below -3000 to index
     * 0 as well.
     */
    static final int[] REP_POINTS = {-3000, -1000, 0, 1000, 3000, 6000, 12000};
    static final String[] REP_TITLES =
        {"Hostile", "Unfriendly", "Neutral", "Friendly", "Trusted", "Honored", "Hero"};
    /**
     * Each row holds the key in miniboss_data, the display name and the head item id;
     * minibossKilled uses the same order.
     */
    static final String[][] MINIBOSSES = {
        {"BLADESOUL", "Bladesoul", "BLADESOUL_MINIBOSS"},
        {"MAGE_OUTLAW", "Mage Outlaw", "MAGE_OUTLAW_MINIBOSS"},
        {"BARBARIAN_DUKE_X", "Barbarian Duke X", "BARBARIAN_DUKE_X_MINIBOSS"},
        {"ASHFANG", "Ashfang", "ASHFANG_MINIBOSS"},
        {"MAGMA_BOSS", "Magma Boss", "MAGMA_CUBE_BOSS"}};

    /**
     * This is true only when nether_island_player_data exists, but every other field is still
     * assigned from what the helpers return for the missing object.
     */
    final boolean hasData;

    // reputation
    final String faction;
    final long mageRep, mageRepPeak, barbarianRep, barbarianRepPeak;

    // kuudra tiers
    final long[] kuudraRuns = new long[5];
    final long[] kuudraWaves = new long[5];

    // dojo
    final long[] dojoPoints = new long[DOJO.length];
    final long[] dojoTimes = new long[DOJO.length];

    // quests / loremaster
    final boolean[] minibossKilled = new boolean[MINIBOSSES.length];
    final List<String> recentMinibosses, dailyQuests;
    final int cavityNpcs;
    final boolean loremaster, cathedralBook, followerLeggings;
    final long relicClaimed;

    // matriarch
    final boolean hasMatriarch;
    final long matriarchPearls, matriarchLastAttempt;

    // abiphone
    final boolean hasAbiphone;
    final int activeContacts;
    final List<Contact> contacts = new ArrayList<>();
    final String ringtone, sort;
    final int trioAddons, operatorChip;
    final int snakeBest, tttLosses, tttDraws;

    record Contact(String id, boolean active, boolean talkedTo, boolean completedQuest,
            int incomingCalls, boolean dnd) {}

    CrimsonData(JsonObject p) {
        JsonObject nip = CrimsonUi.obj(p, "nether_island_player_data");
        hasData = nip != null;

        faction = CrimsonUi.str(nip, "selected_faction");
        mageRep = (long) CrimsonUi.num(nip, "mages_reputation");
        // Taking the max keeps the stored peak at or above the current reputation, even if the
        // recorded highest is lower or absent.
        mageRepPeak = Math.max(mageRep, (long) CrimsonUi.num(nip, "mages_reputation_highest"));
        barbarianRep = (long) CrimsonUi.num(nip, "barbarians_reputation");
        barbarianRepPeak = Math.max(
            barbarianRep, (long) CrimsonUi.num(nip, "barbarians_reputation_highest"));

        JsonObject runs = CrimsonUi.obj(nip, "kuudra_completed_tiers");
        for (int i = 0; i < KUUDRA_KEYS.length; i++) {
            // Negative counts are clamped to zero, so kuudraTotal and kuudraCollection never go
            // below zero.
            kuudraRuns[i] = Math.max(0, (long) CrimsonUi.num(runs, KUUDRA_KEYS[i]));
            kuudraWaves[i] = Math.max(0, (long) CrimsonUi.num(runs, "highest_wave_" + KUUDRA_KEYS[i]));
        }

        JsonObject dojo = CrimsonUi.obj(nip, "dojo");
        for (int i = 0; i < DOJO.length; i++) {
            dojoPoints[i] = Math.max(0, (long) CrimsonUi.num(dojo, "dojo_points_" + DOJO[i][0]));
            dojoTimes[i] = Math.max(0, (long) CrimsonUi.num(dojo, "dojo_time_" + DOJO[i][0]));
        }

        JsonObject quests = CrimsonUi.obj(nip, "quests");
        JsonObject mini = CrimsonUi.obj(quests, "miniboss_data");
        for (int i = 0; i < MINIBOSSES.length; i++)
            minibossKilled[i] = CrimsonUi.bool(mini, MINIBOSSES[i][0]);
        recentMinibosses = CrimsonUi.strings(nip, "last_minibosses_killed");
        dailyQuests = CrimsonUi.strings(CrimsonUi.obj(quests, "quest_data"), "quest_list");
        // This counts list entries, so a duplicated NPC id is counted twice.
        cavityNpcs = CrimsonUi.strings(quests, "unlocked_cavity_npcs").size();
        loremaster = CrimsonUi.bool(quests, "kuudra_loremaster");
        cathedralBook = CrimsonUi.bool(quests, "found_kuudra_book");
        relicClaimed = Math.max(0, (long) CrimsonUi.num(quests, "last_kuudra_relic"));
        followerLeggings = CrimsonUi.bool(quests, "found_kuudra_leggings");

        JsonObject matriarch = CrimsonUi.obj(nip, "matriarch");
        hasMatriarch = matriarch != null;
        matriarchPearls = (long) CrimsonUi.num(matriarch, "pearls_collected");
        matriarchLastAttempt = (long) CrimsonUi.num(matriarch, "last_attempt");

        JsonObject phone = CrimsonUi.obj(nip, "abiphone");
        hasAbiphone = phone != null;
        // Ids are lowercased with Locale.ROOT so that matching ignores case the same way under any
        // locale, and ids differing only in case count once in activeContacts.
        Set<String> active = new HashSet<>();
        for (String c : CrimsonUi.strings(phone, "active_contacts"))
            active.add(c.toLowerCase(Locale.ROOT));
        activeContacts = active.size();
        JsonObject contactData = CrimsonUi.obj(phone, "contact_data");
        if (contactData != null) {
            for (String id : contactData.keySet()) {
                // A non-object entry leaves c null; the contact is still added, and its flags and
                // call count come from the helpers applied to null.
                JsonObject c = contactData.get(id) instanceof JsonObject o ? o : null;
                contacts.add(new Contact(id,
                    active.contains(id.toLowerCase(Locale.ROOT)),
                    CrimsonUi.bool(c, "talked_to"),
                    CrimsonUi.bool(c, "completed_quest"),
                    (int) Math.max(0, CrimsonUi.num(c, "incoming_calls_count")),
                    CrimsonUi.bool(c, "dnd_enabled")));
            }
        }
        // Active contacts with no recorded data yet still show up.
        for (String c : CrimsonUi.strings(phone, "active_contacts")) {
            // The equalsIgnoreCase scan also sees contacts added earlier in this loop, so a
            // repeated active id produces only one placeholder.
            if (contacts.stream().noneMatch(k -> k.id().equalsIgnoreCase(c)))
                contacts.add(new Contact(c, true, false, false, 0, false));
        }
        ringtone = CrimsonUi.str(phone, "selected_ringtone");
        sort = CrimsonUi.str(phone, "selected_sort");
        trioAddons = (int) CrimsonUi.num(phone, "trio_contact_addons");
        operatorChip = (int) CrimsonUi.num(CrimsonUi.obj(phone, "operator_chip"), "repaired_index");
        JsonObject games = CrimsonUi.obj(phone, "games");
        snakeBest = (int) CrimsonUi.num(games, "snake_best_score");
        tttLosses = (int) CrimsonUi.num(games, "tic_tac_toe_losses");
        tttDraws = (int) CrimsonUi.num(games, "tic_tac_toe_draws");
    }

    long kuudraTotal() {
        long total = 0;
        for (long r : kuudraRuns)
            total += r;
        return total;
    }

    /**
     * Each run is weighted by its tier index plus one; for example, 10 Basic runs and 3 Infernal
     * runs give 10×1 + 3×5 = 25, which collectionTier turns into tier 1.
     */
    long kuudraCollection() {
        long total = 0;
        for (int i = 0; i < kuudraRuns.length; i++)
            total += kuudraRuns[i] * (i + 1);
        return total;
    }

    int collectionTier() {
        long c = kuudraCollection();
        int tier = 0;
        for (int threshold : COLLECTION_TIERS)
            if (c >= threshold)
                tier++;
        return tier;
    }

    /** The hardest Kuudra tier the higher faction reputation unlocks, or -1 for none. */
    int highestUnlockedTier() {
        long rep = Math.max(mageRep, barbarianRep);
        // With no faction and no positive reputation there is nothing unlocked; with a faction
        // chosen, a reputation of 0 still reaches index 0 (Basic), while a negative one meets no
        // threshold and stays -1.
        if (faction.isBlank() && rep <= 0)
            return -1;
        int tier = -1;
        for (int i = 0; i < KUUDRA_REP.length; i++)
            if (rep >= KUUDRA_REP[i])
                tier = i;
        return tier;
    }

    long dojoTotal() {
        long total = 0;
        for (long p : dojoPoints)
            total += p;
        return total;
    }

    /**
     * Dojo points are clamped to zero on load, so the 0 threshold always matches and the result is
     * at least 0.
     */
    int belt() {
        long t = dojoTotal();
        int belt = 0;
        for (int i = 0; i < BELT_POINTS.length; i++)
            if (t >= BELT_POINTS[i])
                belt = i;
        return belt;
    }

    /** 200 points per grade above F; S is uncapped. */
    static String grade(long points) {
        // Integer division picks the grade; for example, 850 gives 4 (A) and 1000 or more gives S,
        // while the clamp keeps negative or huge values inside the array.
        return GRADES[Math.clamp(points / 200, 0, 5)];
    }

    static int gradeColor(String grade) {
        // The values are opaque ARGB colours; F and any unrecognised string fall through to the
        // default.
        return switch (grade) {
            case "S" -> 0xFFFFAA00;
            case "A" -> 0xFF55FF55;
            case "B" -> 0xFF55FFFF;
            case "C" -> 0xFFFFFF55;
            case "D" -> 0xFFAAAAAA;
            default -> 0xFFFF5555;
        };
    }

    /**
     * The last threshold reached wins; for example, 500 passes 0 but not 1000, giving index 2,
     * Neutral.
     */
    static int repIndex(long rep) {
        int i = 0;
        for (int j = 0; j < REP_POINTS.length; j++)
            if (rep >= REP_POINTS[j])
                i = j;
        return i;
    }

    int minibossesKilled() {
        int n = 0;
        for (boolean k : minibossKilled)
            if (k)
                n++;
        return n;
    }

    /**
     * The lookup ignores case; unknown ids fall back to the pretty-printed raw id instead of
     * failing.
     */
    static String minibossName(String id) {
        for (String[] m : MINIBOSSES)
            if (m[0].equalsIgnoreCase(id))
                return m[1];
        return CrimsonUi.pretty(id);
    }

    /**
     * Unknown ids return null, so callers must handle a missing head item.
     */
    static @Nullable String minibossHead(String id) {
        for (String[] m : MINIBOSSES)
            if (m[0].equalsIgnoreCase(id))
                return m[2];
        return null;
    }

    /**
     * Strip the {@code crimson_isle_} prefix and a trailing {@code _a}-{@code _d}
     * suffix, title-case it and shorten Kuudra tier and dojo test names.
     * Falls back to the raw quest id when nothing is left.
     */
    static String questName(String quest) {
        // Lowercasing first lets the prefix and suffix checks ignore the case of the input.
        String q = quest.trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("crimson_isle_"))
            q = q.substring("crimson_isle_".length());
        // The length check means a bare two-character id such as "_a" is kept;
        // "crimson_isle_kuudra_hot_tier_b" becomes "kuudra_hot_tier".
        if (q.length() > 2 && q.charAt(q.length() - 2) == '_'
                && q.charAt(q.length() - 1) >= 'a' && q.charAt(q.length() - 1) <= 'd')
            q = q.substring(0, q.length() - 2);
        String name = CrimsonUi.pretty(q);
        for (String tier : KUUDRA_NAMES)
            name = name.replace("Kuudra " + tier + " Tier", "Kuudra (" + tier + ")");
        name = name.replace("Dojo Test Of ", "Dojo: ").replace("Test Of ", "Dojo: ");
        // The fallback returns the caller's original string, untrimmed and in its original case.
        return name.isBlank() ? quest : name;
    }

    static String questIcon(String quest) {
        String q = quest.toLowerCase(Locale.ROOT);
        if (q.contains("kuudra")) {
            // Searching from Infernal down, and never checking index 0 ("none"), means the Basic
            // key is only the default when no tier word is found.
            for (int i = KUUDRA_KEYS.length - 1; i > 0; i--)
                if (q.contains(KUUDRA_KEYS[i]))
                    return KUUDRA_KEY_ITEMS[i];
            return KUUDRA_KEY_ITEMS[0];
        }
        for (String[] dojo : DOJO)
            if (q.contains(dojo[1].toLowerCase(Locale.ROOT)))
                return dojo[2];
        for (String[] m : MINIBOSSES)
            if (q.replace("_", "").contains(m[0].toLowerCase(Locale.ROOT).replace("_", "")))
                return m[2];
        // These checks run only after Kuudra, dojo and miniboss matching fail, so those categories
        // take precedence.
        if (q.contains("fish") || q.contains("trophy"))
            return "FISHING_ROD";
        if (q.contains("rescue"))
            return "PAINTING";
        return "BOOK";
    }
}
