/*
 * Turns one profile JSON object into a fixed snapshot for the Rift tabs, with all parsing done
 * once in the constructor. The constructor reads values through PvJson dotted-path lookups with
 * defaults. It fills the final fields and appends to the boundaries, quests and counters lists;
 * those lists are created by field initializers, so they already exist when the constructor body
 * runs. Static helpers (timecharm, finds, bool, count, pretty) turn raw JSON into records.
 * Montezuma's JSON is only stored here and becomes a Pet when buildMontezuma is called.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.rift;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Parses the profile's {@code rift} object (plus the {@code player_stats.rift} block) into
 * plain records the tabs render directly: timecharm trophies merge secured/missed into one fixed
 * list, dead-cat/eye piece lists become {@link Find} entries in canonical order, Montezuma is
 * rebuilt as a {@link Pet}, quest progress gets mapped to readable state labels, and the stat
 * counters get prettified names.
 */
final class RiftData {
    /**
     * Pairs an optional neuId with a vanilla Item fallback; line() passes a null neuId for the
     * castle fairy, Pathway Skip and Reverse-Murder entries.
     */
    record Icon(@Nullable String neuId, Item fallback) {
    }

    /**
     * color is an ARGB int whose alpha byte is forced to 0xFF; entries with secured false always
     * carry timestamp 0 and visits 0, as built by timecharm().
     */
    record Timecharm(
            String id, String name, int color, Icon icon, boolean secured, long timestamp, int visits) {
    }

    /** A piece/eye; {@code found} distinguishes collected from missing. */
    record Find(String id, String name, String place, String guideId, boolean found) {
    }

    /**
     * value is the state label chosen in readQuests, and done marks a finished quest so the tab
     * can style it differently.
     */
    record QuestLine(String label, String value, boolean done, Icon icon) {
    }

    /**
     * lines is an unmodifiable copy made in region(), and a region is only created when it has at
     * least one line.
     */
    record QuestRegion(String name, Icon icon, List<QuestLine> lines) {
    }

    /**
     * label comes from COUNTER_NAMES or, for unlisted keys, from pretty(key); value is the raw
     * stat as a long.
     */
    record Counter(String label, long value) {
    }

    /** Fixed timecharm order: id → display name → theme color. Timestamps only for
     *  secured ones; unknown trophies append after these, colored gold. */
    private static final String[][] TIMECHARMS = {
            {"wyldly_supreme", "Supreme Timecharm", "55FF55"},
            {"chicken_n_egg", "Chicken N Egg Timecharm", "D2A679"},
            {"mirrored", "mrahcemiT esrevrorriM", "55FFFF"},
            {"citizen", "SkyBlock Citizen Timecharm", "AA55FF"},
            {"lazy_living", "Living Timecharm", "5555FF"},
            {"slime", "Globulate Timecharm", "55FF55"},
            {"vampiric", "Vampiric Timecharm", "FF5555"},
            {"mountain", "Celestial Timecharm", "5555FF"},
    };
    /**
     * Rows hold the id matched against found_cats, the display name and the place. Row index plus
     * one becomes the guide id suffix, so "third" at index 2 gets "rift_dead_cat_3"; reordering
     * rows changes guide ids as well as display order.
     */
    private static final String[][] PIECES = {
            {"first", "Montezuma's First", "Wyld Woods"},
            {"second", "Montezuma's Second", "Rift Gallery"},
            {"third", "Montezuma's Third", "Black Lagoon"},
            {"fourth", "Montezuma's Fourth", "West Village"},
            {"fifth", "Montezuma's Fifth", "Dreadfarm"},
            {"sixth", "Montezuma's Sixth", "Village Plaza"},
            {"seventh", "Montezuma's Seventh", "Déjà Vu Alley"},
            {"eight", "Montezuma's Eighth", "Living Stillness"},
            {"ninth", "Montezuma's Ninth", "Stillgore Château"},
    };
    /**
     * Same layout as PIECES; "plaza" at index 3 gets guide id "rift_eye_4".
     */
    private static final String[][] EYES = {
            {"wizard_tower", "The Intruder", "Wizard Tower"},
            {"fisherman_hut", "The Gillman", "Lagoon Hut"},
            {"dreadfarm", "The Baba Yaga", "Dreadfarm"},
            {"plaza", "The Bankster", "Village Plaza"},
            {"colosseum", "Gooey", "Colosseum"},
            {"castle", "The Prince", "Stillgore Château"},
            {"mountaintop", "The 7th Sin", "Mountaintop"},
    };
    /**
     * Labels for known stat keys; any other numeric key is shown through pretty(), e.g.
     * "some_new_stat" becomes "Some New Stat".
     */
    private static final Map<String, String> COUNTER_NAMES = Map.of(
            "pass_consumed", "Rift passes used",
            "motes_orb_pickup", "Mote orbs picked up",
            "lagoon_leech_supreme_killed", "Leech Supremes killed",
            "colosseum_bacte_defeated", "Bacte defeated",
            "living_cave_snake_collected", "Living Cave snakes",
            "castle_sent_to_prison", "Sent to prison",
            "castle_effigy_broken", "Effigies broken");

    /**
     * True when either rift block exists or the purse holds motes, so it can only be computed
     * after motes is read.
     */
    final boolean hasData;

    // Home
    final long motes;
    final long lifetimeMotes;
    /**
     * Also appears in counters, because the counter loop excludes only visits and
     * lifetime_motes_earned.
     */
    final long orbs;
    final long visits;
    /**
     * Like orbs, pass_consumed also shows up in counters, under the label "Rift passes used".
     */
    final long passes;
    final long lastFreeEntry;
    final boolean prismConsumed;
    final long secondsSitting;
    /**
     * Number of entries in found_souls; it is not capped against ENIGMA_MAX.
     */
    final int enigmaSouls;
    final boolean enigmaCloak;

    // Timecharms
    final List<Timecharm> timecharms;
    /**
     * Counts the known secured timecharms plus every leftover unknown trophy, since only secured
     * trophies are listed in the profile.
     */
    final int timecharmsSecured;

    // Castle
    final int burgers;

    // Dead cats
    final List<Find> pieces;
    /**
     * Counts canonical ids only; unknown ids go to unknownPieces and never raise this or
     * piecesTotal (PIECES.length, 9).
     */
    final int piecesFound;
    final int piecesTotal;
    /**
     * Lowercased raw ids that matched no PIECES row, sorted case-insensitively.
     */
    final List<String> unknownPieces;
    /**
     * Set by either the unlocked_pet flag or the mere presence of a montezuma object.
     */
    final boolean montezumaUnlocked;
    /**
     * Empty string when there is no tier; otherwise prettified, e.g. "LEGENDARY" becomes
     * "Legendary".
     */
    final String montezumaTier;
    /**
     * Raw Montezuma JSON kept for buildMontezuma, which works on a deep copy so this object is
     * never modified.
     */
    private final @Nullable JsonObject montezumaPet;

    // Eyes
    final List<Find> eyes;
    /**
     * Same rules as the piece fields: only EYES ids count, and eyesTotal is EYES.length (7).
     */
    final int eyesFound;
    final int eyesTotal;
    final List<String> unknownEyes;

    // Boundaries (sorted a–z)
    final List<String> boundaries = new ArrayList<>();

    // Quests (grouped by region) + stats
    final List<QuestRegion> quests = new ArrayList<>();
    /**
     * Sorted by value, largest first, after all numeric stats are collected.
     */
    final List<Counter> counters = new ArrayList<>();

    // Vampire is filed under slayer in the profile, but shown with the Rift.
    final long vampireXp;
    /**
     * Level info from LevelFinder's "Vampire" curve; its fill value decides vampireMaxed().
     */
    final LevelFinder.LevelInfo vampire;
    /**
     * Indexed by tier 0 to 4, read from the boss_kills_tier_N keys; missing tiers stay 0.
     */
    final long[] vampireKills = new long[5];

    /**
     * Order matters: motes must be read before hasData, and the final lists pieces, eyes,
     * unknownPieces and unknownEyes are assigned inside the finds call arguments.
     */
    RiftData(JsonObject profile) {
        JsonObject rift = PvJson.object(profile, "rift");
        JsonObject stats = PvJson.object(profile, "player_stats.rift");
        // Motes come from the profile's currencies, not the rift object, so a purse alone can make
        // hasData true.
        motes = PvJson.getLong(profile, "currencies.motes_purse", 0);
        lifetimeMotes = PvJson.getLong(stats, "lifetime_motes_earned", 0);
        orbs = PvJson.getLong(stats, "motes_orb_pickup", 0);
        visits = PvJson.getLong(stats, "visits", 0);
        passes = PvJson.getLong(stats, "pass_consumed", 0);
        // Every later read uses rift or stats even when they are null, relying on PvJson's
        // defaults and on bool() returning false.
        hasData = rift != null || stats != null || motes > 0;

        lastFreeEntry = PvJson.getLong(rift, "access.last_free", 0);
        prismConsumed = bool(rift, "access.consumed_prism");
        secondsSitting = PvJson.getLong(rift, "village_plaza.lonely.seconds_sitting", 0);
        enigmaSouls = PvJson.array(rift, "enigma.found_souls").size();
        enigmaCloak = bool(rift, "enigma.bought_cloak");

        // The long is narrowed to int for the burger count, which is shown against BURGER_MAX.
        burgers = (int) PvJson.getLong(rift, "castle.grubber_stacks", 0);

        // Timecharms: the profile only lists SECURED trophies (missed ones are simply absent),
        // so the list is the fixed display order with missed entries marked unsecured.
        Map<String, JsonObject> secured = new LinkedHashMap<>();
        // Entries that are not objects, or whose type is blank, are skipped; LinkedHashMap keeps
        // input order for the leftover loop below.
        for (var trophy : PvJson.array(rift, "gallery.secured_trophies")) {
            if (!(trophy instanceof JsonObject tj)) continue;
            String type = PvJson.getString(tj, "type");
            if (type == null || type.isBlank()) continue;
            // Strips the prefix after lowercasing, e.g. "RIFT_TROPHY_SLIME" becomes "slime"; a
            // second trophy with the same id overwrites the first.
            String id = type.toLowerCase(Locale.ROOT).replace("rift_trophy_", "");
            secured.put(id.equals("celestial") ? "mountain" : id, tj); // Hypixel's type ≠ our id
        }
        List<Timecharm> list = new ArrayList<>();
        int securedCount = 0;
        // Walks the fixed order and removes each hit, so whatever remains in secured afterwards is
        // an unknown trophy.
        for (String[] def : TIMECHARMS) {
            JsonObject t = secured.remove(def[0]);
            // The hex string is parsed base 16 and given full alpha, e.g. "5555FF" becomes
            // 0xFF5555FF.
            list.add(timecharm(def[0], def[1], 0xFF000000 | Integer.parseInt(def[2], 16), t));
            if (t != null) securedCount++;
        }
        // Leftovers get a generated name, e.g. "new_thing" becomes "New Thing Timecharm", and the
        // fixed color 0xFFFFAA00.
        for (var left : secured.entrySet()) { // future / renamed trophies, after the known eight
            list.add(timecharm(left.getKey(), pretty(left.getKey()) + " Timecharm", 0xFFFFAA00,
                    left.getValue()));
            securedCount++;
        }
        timecharms = list;
        timecharmsSecured = securedCount;

        // finds fills the list and its unknown list and returns the count of canonical hits.
        piecesFound = finds(PIECES, "rift_dead_cat_", PvJson.array(rift, "dead_cats.found_cats"),
                pieces = new ArrayList<>(), unknownPieces = new ArrayList<>());
        eyesFound = finds(EYES, "rift_eye_", PvJson.array(rift, "wither_cage.killed_eyes"),
                eyes = new ArrayList<>(), unknownEyes = new ArrayList<>());
        piecesTotal = PIECES.length;
        eyesTotal = EYES.length;

        JsonObject mont = PvJson.object(rift, "dead_cats.montezuma");
        // Presence of the montezuma object counts as unlocked even when the flag is false or
        // absent.
        montezumaUnlocked = bool(rift, "dead_cats.unlocked_pet") || mont != null;
        String tier = PvJson.getString(mont, "tier");
        montezumaTier = tier == null ? "" : pretty(tier);
        montezumaPet = mont;

        // Only non-blank primitive entries are kept; objects and arrays in the list are ignored.
        for (var b : PvJson.array(rift, "lifetime_purchased_boundaries")) {
            if (b.isJsonPrimitive() && !b.getAsString().isBlank()) boundaries.add(b.getAsString());
        }
        boundaries.sort(String.CASE_INSENSITIVE_ORDER);

        // Appends to quests, which its field initializer has already created.
        readQuests(rift);

        // Every numeric counter except visits and lifetime motes gets surfaced — new Hypixel
        // counters then appear automatically with a prettified name instead of being dropped.
        if (stats != null) {
            // These two keys are skipped because they already back the lifetimeMotes and visits
            // fields.
            Set<String> shown = Set.of("visits", "lifetime_motes_earned");
            for (String key : stats.keySet()) {
                if (shown.contains(key)) continue;
                var el = stats.get(key);
                // Skips nulls, objects, arrays and non-numeric primitives; getAsLong drops any
                // fraction, so 12.7 becomes 12.
                if (el instanceof JsonElement je && je.isJsonPrimitive() && je.getAsJsonPrimitive().isNumber()) {
                    counters.add(new Counter(COUNTER_NAMES.getOrDefault(key, pretty(key)), je.getAsLong()));
                }
            }
            // Largest values first; List.sort is stable, so ties keep the stats key order.
            counters.sort((a, b) -> Long.compare(b.value(), a.value()));
        }

        // The Vampire slayer data is read from the profile's slayer section, not from the rift
        // object.
        vampireXp = PvJson.getLong(profile, "slayer.slayer_bosses.vampire.xp", 0);
        vampire = LevelFinder.getLevelInfo("Vampire", vampireXp);
        for (int t = 0; t < 5; t++) {
            vampireKills[t] = PvJson.getLong(profile, "slayer.slayer_bosses.vampire.boss_kills_tier_" + t, 0);
        }
    }

    /**
     * True once fill reaches 1.0 or more, i.e. the XP is at or past the end of the level curve.
     */
    boolean vampireMaxed() {
        return vampire.fill >= 1.0;
    }

    /** Total enigma souls. */
    static final int ENIGMA_MAX = 52;

    /** Maximum burger stacks. */
    static final int BURGER_MAX = 5;

    /**
     * Matches the five slots of vampireKills.
     */
    static final int VAMPIRE_MAX = 5;

    /**
     * The neuId is built from the uppercased id, e.g. "mountain" becomes "RIFT_TROPHY_MOUNTAIN",
     * with a clock as the fallback item; a null t gives an unsecured entry.
     */
    private static Timecharm timecharm(String id, String name, int color, @Nullable JsonObject t) {
        Icon icon = new Icon("RIFT_TROPHY_" + id.toUpperCase(Locale.ROOT), Items.CLOCK);
        if (t == null) return new Timecharm(id, name, color, icon, false, 0, 0);
        return new Timecharm(id, name, color, icon, true, PvJson.getLong(t, "timestamp", 0),
                (int) PvJson.getLong(t, "visits", 0));
    }

    /** Marks {@code found} ids in {@code json}, appends the found-but-unknown ones to {@code unknown},
     *  and returns how many canonical entries were found. */
    private static int finds(String[][] defs, String guideBase, JsonArray json, List<Find> out, List<String> unknown) {
        // Ids are lowercased before matching, so "FIRST" matches "first", and duplicates collapse
        // in the set.
        Set<String> found = new HashSet<>();
        for (var e : json) {
            if (e.isJsonPrimitive()) found.add(e.getAsString().toLowerCase(Locale.ROOT));
        }
        int count = 0;
        for (int i = 0; i < defs.length; i++) {
            // remove() both tests membership and takes the id out, so only unmatched ids are left
            // for unknown.
            boolean got = found.remove(defs[i][0]);
            // Guide ids are one-based: the row at index 0 gets guideBase + "1".
            out.add(new Find(defs[i][0], defs[i][1], defs[i][2], guideBase + (i + 1), got));
            if (got) count++;
        }
        unknown.addAll(found); // ids we don't know yet — shown raw
        unknown.sort(String.CASE_INSENSITIVE_ORDER);
        return count;
    }

    /** Montezuma as a pet, or null when not obtained or unparsable. */
    @Nullable
    Pet buildMontezuma() {
        // No stored object means no Montezuma pet, and null is returned.
        if (montezumaPet == null) return null;
        try {
            // The deep copy keeps the defaults added below out of montezumaPet, so repeated calls
            // give the same result.
            JsonObject json = montezumaPet.deepCopy();
            // Defaults apply only when the keys are absent; values already in the profile are left
            // as they are.
            if (!json.has("type")) json.addProperty("type", "FRACTURED_MONTEZUMA_SOUL");
            if (!json.has("tier")) json.addProperty("tier", "EPIC");
            return new Pet(PetInfo.parse(json));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each region builds its own line list and hands it to region(), which drops empty ones.
     * quests therefore keeps this fixed region order, minus empties, and stays empty when rift is
     * null.
     */
    private void readQuests(@Nullable JsonObject rift) {
        if (rift == null) return;

        List<QuestLine> wyld = new ArrayList<>();
        JsonObject woods = PvJson.object(rift, "wyld_woods");
        if (PvJson.getLong(woods, "bughunter_step", 0) > 0) {
            wyld.add(line("Argofay Bughunter", "In progress", false, "ARGOFAY_BUGHUNTER_RIFT_NPC", Items.SPIDER_EYE));
        }
        // Either completion flag marks the quest done; a claimed doubloon only changes the label.
        if (bool(woods, "sirius_completed_q_a") || bool(woods, "sirius_q_a_chain_done")) {
            wyld.add(line("Inverted Sirius",
                    bool(woods, "sirius_claimed_doubloon") ? "Doubloon claimed" : "Complete", true,
                    "INVERTED_SIRIUS_RIFT_NPC", Items.BOOK));
        } else if (bool(woods, "sirius_started_q_a")) {
            wyld.add(line("Inverted Sirius", "In progress", false, "INVERTED_SIRIUS_RIFT_NPC", Items.BOOK));
        }
        int talked = PvJson.array(woods, "talked_threebrothers").size();
        if (talked > 0) {
            // Capped for display, e.g. 4 entries give "3/3 talked" and done true.
            wyld.add(line("Argofay Threebrothers", Math.min(talked, 3) + "/3 talked", talked >= 3,
                    "ARGOFAY_THREEBROTHER_1_RIFT_NPC", Items.SKELETON_SKULL));
        }
        region("Wyld Woods", "RIFT_TROPHY_WYLDLY_SUPREME", Items.OAK_SAPLING, wyld);

        List<QuestLine> dread = new ArrayList<>();
        JsonObject farm = PvJson.object(rift, "dreadfarm");
        if (PvJson.getLong(farm, "shania_stage", 0) > 0) {
            dread.add(line("Harvest for Shania", "In progress", false, "SHANIA_RIFT_NPC", Items.WHEAT));
        }
        // count() accepts an array or an object, and gives 0 when farm or the key is missing.
        int feeder = count(farm == null ? null : farm.get("caducous_feeder_uses"));
        if (feeder > 0) {
            // Singular label for exactly one use, e.g. "1 use" but "4 uses"; never marked done.
            dread.add(line("Caducous Feeder", feeder == 1 ? "1 use" : feeder + " uses", false,
                    "CADUCOUS_FEEDER", Items.BOWL));
        }
        region("Dreadfarm", "CADUCOUS_STEM", Items.WHEAT, dread);

        List<QuestLine> west = new ArrayList<>();
        JsonObject village = PvJson.object(rift, "west_village");
        JsonObject kloon = PvJson.object(village, "crazy_kloon");
        // Completion wins over terminal progress; a kloon object with no hacked terminals and no
        // talked flag adds no line.
        if (bool(kloon, "quest_complete")) {
            west.add(line("Unhinged Kloon", "Complete", true, "MINIKLOON_NPC", Items.REDSTONE_TORCH));
        } else if (kloon != null) {
            int hacked = PvJson.array(kloon, "hacked_terminals").size();
            if (hacked > 0) west.add(line("Unhinged Kloon", hacked + "/8 terminals", false, "MINIKLOON_NPC", Items.REDSTONE_TORCH));
            else if (bool(kloon, "talked")) west.add(line("Unhinged Kloon", "In progress", false, "MINIKLOON_NPC", Items.REDSTONE_TORCH));
        }
        JsonObject okron = PvJson.object(village, "glyphs");
        // Checked in order completed, current glyph, claimed wand; only the first match adds a
        // line.
        if (bool(okron, "completed")) {
            west.add(line("Sorcerer Okron", "Complete", true, "SORCERER_OKRON_RIFT_NPC", Items.ENCHANTED_BOOK));
        } else if (PvJson.getLong(okron, "current_glyph", 0) > 0) {
            west.add(line("Sorcerer Okron", "Glyph " + PvJson.getLong(okron, "current_glyph", 0), false,
                    "SORCERER_OKRON_RIFT_NPC", Items.ENCHANTED_BOOK));
        } else if (bool(okron, "claimed_wand")) {
            west.add(line("Sorcerer Okron", "Wand claimed", false, "SORCERER_OKRON_RIFT_NPC", Items.ENCHANTED_BOOK));
        }
        JsonObject kat = PvJson.object(village, "kat_house");
        // Sums the three bins and caps the label, e.g. 2 + 0 + 1 = 3 gives "3/3 filled" and done
        // true.
        long bins = PvJson.getLong(kat, "bin_collected_mosquito", 0)
                + PvJson.getLong(kat, "bin_collected_silverfish", 0)
                + PvJson.getLong(kat, "bin_collected_spider", 0);
        if (bins > 0) {
            west.add(line("Kat's vermin bins", Math.min(bins, 3) + "/3 filled", bins >= 3,
                    "KAT_RIFT_NPC", Items.COMPOSTER));
        }
        JsonObject mirror = PvJson.object(village, "mirrorverse");
        if (bool(mirror, "claimed_reward")) {
            west.add(line("Mirrorverse", "Reward claimed", true, "RIFT_TROPHY_MIRRORED", Items.GLASS));
        } else {
            // The room count is not capped, so the label shows the raw array size over 7.
            int rooms = PvJson.array(mirror, "visited_rooms").size();
            if (rooms > 0) west.add(line("Mirrorverse", rooms + "/7 rooms", false, "RIFT_TROPHY_MIRRORED", Items.GLASS));
        }
        region("West Village", "KAT_RIFT_NPC", Items.OAK_DOOR, west);

        List<QuestLine> keep = new ArrayList<>();
        JsonObject castle = PvJson.object(rift, "castle");
        if (PvJson.getLong(castle, "fairy_step", 0) > 0) {
            // A null neuId means the fallback item is used as the icon.
            keep.add(line("Castle fairy", "In progress", false, null, Items.GLOWSTONE_DUST));
        }
        if (bool(castle, "unlocked_pathway_skip")) {
            keep.add(line("Pathway Skip", "Unlocked", true, null, Items.ENDER_PEARL));
        }
        region("Stillgore Château", "RIFTSTALKER_BLOODFIEND_1_BOSS", Items.STONE_BRICKS, keep);

        List<QuestLine> lagoon = new ArrayList<>();
        JsonObject lago = PvJson.object(rift, "black_lagoon");
        // Stages are checked from latest to earliest, so only the furthest stage reached is shown.
        if (bool(lago, "delivered_science_paper")) {
            lagoon.add(line("Dr. Hibble", "Complete", true, "DR_HIBBLE_RIFT_NPC", Items.PAPER));
        } else if (bool(lago, "received_science_paper")) {
            lagoon.add(line("Dr. Hibble", "Paper received", false, "DR_HIBBLE_RIFT_NPC", Items.PAPER));
        } else if (bool(lago, "talked_to_edwin")) {
            lagoon.add(line("Dr. Hibble", "Talked to Edwin", false, "DR_HIBBLE_RIFT_NPC", Items.PAPER));
        } else if (PvJson.getLong(lago, "completed_step", 0) > 0) {
            lagoon.add(line("Dr. Hibble", "In progress", false, "DR_HIBBLE_RIFT_NPC", Items.PAPER));
        }
        region("Black Lagoon", "LEECH_SUPREME_MINIBOSS", Items.LILY_PAD, lagoon);

        List<QuestLine> plaza = new ArrayList<>();
        JsonObject plz = PvJson.object(rift, "village_plaza");
        if (PvJson.getLong(plz, "murder.step_index", 0) > 0) {
            plaza.add(line("Reverse-Murder", "In progress", false, null, Items.IRON_SWORD));
        }
        JsonObject cowboy = PvJson.object(plz, "cowboy");
        long hay = PvJson.getLong(cowboy, "hay_eaten", 0);
        String rabbit = PvJson.getString(cowboy, "rabbit_name");
        // A non-blank rabbit name wins over hay and stage.
        if (rabbit != null && !rabbit.isBlank()) {
            plaza.add(line("Cowboy Nick", "Rabbit named " + rabbit, true, "COWBOY_NICK_RIFT_NPC", Items.HAY_BLOCK));
        } else if (hay > 0) {
            // Locale.US grouping gives e.g. 12345 as "12,345 hay eaten".
            plaza.add(line("Cowboy Nick", String.format(Locale.US, "%,d hay eaten", hay), false, "COWBOY_NICK_RIFT_NPC", Items.HAY_BLOCK));
        } else if (PvJson.getLong(cowboy, "stage", 0) > 0) {
            plaza.add(line("Cowboy Nick", "In progress", false, "COWBOY_NICK_RIFT_NPC", Items.HAY_BLOCK));
        }
        if (PvJson.getLong(plz, "seraphine.step_index", 0) > 0) {
            plaza.add(line("Seraphine's face", "In progress", false, "SERAPHINE_RIFT_NPC", Items.SKELETON_SKULL));
        }
        region("Village Plaza", "BARRY_RIFT_NPC", Items.BELL, plaza);

        List<QuestLine> tower = new ArrayList<>();
        JsonObject wizard = PvJson.object(rift, "wizard_tower");
        long crumbs = PvJson.getLong(wizard, "crumbs_laid_out", 0);
        // Crumb count is preferred over the bare quest step.
        if (crumbs > 0) {
            tower.add(line("Wizard's quest", crumbs + " crumbs laid", false, "WIZARD_BREADCRUMBS", Items.GLOWSTONE_DUST));
        } else if (PvJson.getLong(wizard, "wizard_quest_step", 0) > 0) {
            tower.add(line("Wizard's quest", "In progress", false, "WIZARD_BREADCRUMBS", Items.GLOWSTONE_DUST));
        }
        region("Wizard Tower", "RIFT_WIZARD_TOWER_TRAVEL_SCROLL", Items.ENCHANTING_TABLE, tower);
    }

    private void region(String name, String neuId, Item fallback, List<QuestLine> lines) {
        // List.copyOf gives the region its own unmodifiable list, separate from the builder list.
        if (!lines.isEmpty()) quests.add(new QuestRegion(name, new Icon(neuId, fallback), List.copyOf(lines)));
    }

    private static QuestLine line(String label, String value, boolean done, @Nullable String neuId, Item fallback) {
        return new QuestLine(label, value, done, new Icon(neuId, fallback));
    }

    /**
     * Array size, object entry count, or 0 for null and anything else.
     */
    private static int count(@Nullable JsonElement e) {
        if (e instanceof JsonArray a) return a.size();
        if (e instanceof JsonObject o) return o.size();
        return 0;
    }

    /**
     * Any exception from the lookup or conversion yields false; Gson's getAsBoolean also turns a
     * string primitive "true" into true.
     */
    private static boolean bool(@Nullable JsonObject json, String path) {
        try {
            var e = PvJson.get(json, path);
            return e instanceof JsonElement je && je.isJsonPrimitive() && je.getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Lowercases the input, splits on runs of underscores or whitespace, skips empty pieces and
     * capitalizes each word. For example "castle_sent_to_prison" becomes "Castle Sent To Prison",
     * and an empty input gives "".
     */
    static String pretty(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String word : raw.toLowerCase(Locale.ROOT).split("[_\\s]+")) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
