/*
 * Reads one profile JSON object in the constructor and flattens its mining-related values into
 * final fields, records and fixed lookup tables for display code. The constructor first picks
 * where presets come from (per-slot skill tree nodes, a single legacy node map, or nothing), then
 * reads the powder pool, crystals, objectives, forge, glacite data, pets, perks and essence, and
 * builds weight lines last. The weight section calls selected() and powder(), which read presets,
 * selectedSlot, source and pool, so those must be assigned before it. Parallel arrays share one
 * index, such as powder index 0 to 2 across POWDERS, POWDER_NAMES, POWDER_CODES, POWDER_COLORS,
 * pool and Preset.spent.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvLevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Flattened mining profile state. Values are clamped where the API reports impossible negative counters.
 */
final class MiningData {
    /**
     * Which JSON layout supplied the presets; LEGACY also switches powder() to a simpler formula
     * that ignores core costs.
     */
    enum Source {SKILL_TREE, LEGACY, NONE}

    /**
     * Levels are keyed by normalised node id, spent is indexed like POWDERS, and tokensSpent is -1
     * when the constructor's fallback chain ends at its -1 default.
     */
    record Preset(int slot, String name, Map<String, Integer> levels, Set<String> disabled,
                  int tokensSpent, String ability, long[] spent) {
        /**
         * Absent nodes read as level 0, because readNodes stores only positive levels.
         */
        int level(String id) {
            return levels.getOrDefault(id, 0);
        }

        int core() {
            return level("core_of_the_mountain");
        }
    }

    /**
     * Produced by powder(); total is derived there from the pool, the spent powder and the core
     * cost, not read from the profile.
     */
    record Powder(long available, long spent, long core, long total) {
    }

    record Crystal(String id, String name, String color, String state, long timesFound, long placed) {
        /**
         * The constructor stores state upper-cased or as NOT_FOUND, so these exact comparisons are
         * case-safe.
         */
        boolean placedNow() {
            return state.equals("PLACED");
        }

        boolean found() {
            return placedNow() || state.equals("FOUND");
        }
    }

    record ForgeItem(int slot, String id, String type, long startTime) {
    }

    /**
     * For example, 5,000,000 Mining XP with perUnit 2,500,000 gives a weight of 2.0.
     */
    record WeightLine(String category, String label, double amount, double perUnit) {
        double weight() {
            return amount / perUnit;
        }
    }

    static final String[] POWDERS = {"MITHRIL", "GEMSTONE", "GLACITE"}, POWDER_NAMES = {"Mithril", "Gemstone", "Glacite"};
    static final String[] POWDER_CODES = {"§2", "§d", "§b"};
    static final int[] POWDER_COLORS = {0xFF00AA00, 0xFFFF55FF, 0xFF55FFFF};
    /**
     * CORE_COSTS[i] is the cost of reaching core level i and CORE_POWDER[i] the powder index it is
     * paid in; levels 0 and 1 cost nothing, hence the -1 entries and the start at index 2 in
     * coreSpent.
     */
    static final long[] CORE_COSTS = {0, 0, 50_000, 100_000, 200_000, 300_000, 400_000, 600_000, 750_000, 1_000_000, 1_250_000};
    /**
     * TIER_TOKENS[i] is the token count added for tier i + 1; tokens() sums the first min(tier,
     * 10) entries.
     */
    static final int[] CORE_POWDER = {-1, -1, 0, 0, 0, 1, 1, 1, 1, 2, 2}, TIER_TOKENS = {1, 2, 2, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Each row is an id stem and a colour code; the first NUCLEUS_CRYSTALS rows are the ones used
     * for the nucleus run count.
     */
    static final String[][] CRYSTALS = {{"jade", "§a"}, {"amber", "§6"}, {"amethyst", "§5"}, {"sapphire", "§b"}, {"topaz", "§e"},
            {"jasper", "§d"}, {"ruby", "§c"}, {"opal", "§f"}, {"aquamarine", "§9"}, {"citrine", "§4"}, {"peridot", "§2"}, {"onyx", "§8"}};
    static final int NUCLEUS_CRYSTALS = 5;
    /**
     * Each row holds minimum counts aligned with CORPSES (lapis, umber, tungsten, vanguard); rows
     * are checked in order and must be met consecutively.
     */
    static final long[][] CORPSE_MILESTONES = {{10, 0, 0, 0}, {25, 1, 1, 0}, {50, 5, 5, 0}, {100, 10, 10, 1}, {250, 25, 25, 5}, {500, 50, 50, 10}, {1000, 100, 100, 20}};
    static final String[] CORPSES = {"lapis", "umber", "tungsten", "vanguard"};
    static final String[][] FOSSILS = {{"CLAW", "CLAW_FOSSIL", "Claw Fossil", "MOLE"}, {"CLUBBED", "CLUBBED_FOSSIL", "Clubbed Fossil", "ANKYLOSAURUS"},
            {"FOOTPRINT", "FOOTPRINT_FOSSIL", "Footprint Fossil", "TYRANNOSAURUS"}, {"HELIX", "HELIX", "Helix Fossil", "AMMONITE"},
            {"SPINE", "SPINE_FOSSIL", "Spine Fossil", "SPINOSAURUS"}, {"TUSK", "TUSK_FOSSIL", "Tusk Fossil", "MAMMOTH"},
            {"UGLY", "UGLY_FOSSIL", "Ugly Fossil", "GOBLIN"}, {"WEBBED", "WEBBED_FOSSIL", "Webbed Fossil", "PENGUIN"}};
    /**
     * Ore thresholds aligned with ROCK_RARITIES, in ascending order as rockRarity() requires.
     */
    static final long[] ROCK_ORES = {2_500, 7_500, 20_000, 100_000, 250_000};
    static final String[] ROCK_RARITIES = {"§fCommon", "§aUncommon", "§9Rare", "§5Epic", "§6Legendary"};

    final boolean hasData;
    final Source source;
    final long hotmXp;
    final int tier;
    final PvLevels.Level tierInfo;
    /**
     * Six entries so slots 1 to 5 index directly; index 0 stays null.
     */
    final Preset[] presets = new Preset[6];
    final int selectedSlot;

    /**
     * Current powder per type, clamped to zero or more.
     */
    final long[] pool = new long[3];
    final String skyMall;
    final long skyMallChanged;

    final List<Crystal> crystals = new ArrayList<>();
    final boolean hasCrystals;
    /**
     * nucleusRuns is derived from crystal placements, while apiNucleusRuns is read straight from
     * the leveling completions.
     */
    final long nucleusRuns, apiNucleusRuns;
    final int goblinKingQuests, precursorParts, commissionMilestone;
    final boolean jungleTempleOpen, talkedToProfessor;
    final long fiestaOres, oresMined;

    final List<ForgeItem> forge = new ArrayList<>();
    final boolean hasForge, hasGlacite;
    final long mineshafts, fossilDust;
    final List<String> fossilsDonated = new ArrayList<>();
    final long[] corpses = new long[4];
    final int corpseMilestone;
    final Set<String> petTypes = new HashSet<>();

    final Map<String, Integer> essencePerks = new HashMap<>();
    final boolean hasPerks;
    final Map<String, Long> essence = new HashMap<>();

    final List<WeightLine> coleWeight = new ArrayList<>();
    final double coleWeightTotal;

    /**
     * Each row is a label, the collection amount worth one weight point, and the collection key
     * read from the profile.
     */
    private static final Object[][] COLE_COLLECTIONS = {{"Mithril", 350_000, "MITHRIL_ORE"}, {"Gemstone", 1_450_000, "GEMSTONE_COLLECTION"},
            {"Gold Ingot", 1_500_000, "GOLD_INGOT"},
            {"Netherrack", 1_500_000, "NETHERRACK"}, {"Diamond", 460_000, "DIAMOND"}, {"Ice", 1_000_000, "ICE"}, {"Redstone", 1_000_000, "REDSTONE"},
            {"Lapis", 1_000_000, "INK_SACK:4"},
            {"Sulphur", 9_999_999_999L, "SULPHUR"}, {"Coal", 650_000, "COAL"}, {"Emerald", 600_000, "EMERALD"}, {"End Stone", 2_000_000, "ENDER_STONE"},
            {"Glowstone Dust", 400_000, "GLOWSTONE_DUST"}, {"Gravel", 450_000, "GRAVEL"}, {"Iron Ingot", 500_000, "IRON_INGOT"}, {"Mycelium", 600_000, "MYCEL"},
            {"Quartz", 550_000, "QUARTZ"}, {"Obsidian", 400_000, "OBSIDIAN"}, {"Red Sand", 600_000, "SAND:1"}, {"Sand", 800_000, "SAND"},
            {"Cobblestone", 2_000_000, "COBBLESTONE"}, {"Hard Stone", 2_000_000, "HARD_STONE"}, {"Living Metal Heart", 40, "METAL_HEART"},
            {"Glacite", 80_000, "GLACITE"}, {"Tungsten", 53_000, "TUNGSTEN"}, {"Umber", 48_000, "UMBER"}};

    MiningData(JsonObject profile) {
        JsonObject mining = PvJson.object(profile, "mining_core"), skill = PvJson.object(profile, "skill_tree");
        JsonObject nodes = PvJson.object(skill, "nodes");
        // The per-slot layout is used only when skill_tree.nodes.mining is a JSON object.
        boolean nested = nodes != null && nodes.get("mining") instanceof JsonObject;
        int marker = (int) PvJson.getLong(skill, "selected_skill_tree_slot.mining", 1);
        // Values outside 1 to 5 fall back to slot 1, e.g. a stored marker of 0 or 7 selects slot
        // 1.
        selectedSlot = marker >= 1 && marker <= 5 ? marker : 1;

        if (nested) {
            source = Source.SKILL_TREE;
            for (int slot = 1; slot <= 5; slot++)
                if (nodes.get(slotKey("mining", slot)) instanceof JsonObject jt) {
                    Map<String, Integer> levels = new LinkedHashMap<>();
                    Set<String> disabled = new HashSet<>();
                    readNodes(jt, levels, disabled);
                    long[] spent = new long[3];
                    for (int i = 0; i < 3; i++)
                        spent[i] = PvJson.getLong(mining, slotKey("powder_spent_" + POWDERS[i].toLowerCase(Locale.ROOT), slot), 0);
                    // Reads skill_tree.tokens_spent.mountain_N; only slot 1 falls back to
                    // mining_core.tokens_spent, other slots fall back to -1.
                    int tokens = (int) PvJson.getLong(skill, "tokens_spent." + slotKey("mountain", slot),
                            slot == 1 ? PvJson.getLong(mining, "tokens_spent", -1) : -1);
                    String ability = normalise(PvJson.getString(skill, "selected_ability." + slotKey("mining", slot)));
                    String name = PvJson.getString(skill, slotKey("mining", slot) + ".custom_name");
                    presets[slot] = new Preset(slot, name == null ? "" : name, levels, disabled, tokens, ability, spent);
                }
            // If the selected slot has no nodes it aliases slot 1's preset, which may itself be
            // null.
            if (presets[selectedSlot] == null) presets[selectedSlot] = presets[1];
        } else if (mining != null && mining.get("nodes") instanceof JsonObject nodesObj) {
            source = Source.LEGACY;
            Map<String, Integer> levels = new LinkedHashMap<>();
            Set<String> disabled = new HashSet<>();
            readNodes(nodesObj, levels, disabled);
            long[] spent = new long[3];
            for (int i = 0; i < 3; i++) spent[i] = PvJson.getLong(mining, "powder_spent_" + POWDERS[i].toLowerCase(Locale.ROOT), 0);
            // The legacy layout has a single preset, always stored in slot 1.
            presets[1] = new Preset(1, "", levels, disabled,
                    (int) PvJson.getLong(skill, "tokens_spent.mountain", PvJson.getLong(mining, "tokens_spent", -1)),
                    normalise(PvJson.getString(mining, "selected_pickaxe_ability")), spent);
        } else source = Source.NONE;
        // Makes a legacy preset reachable through selected() when the stored marker names another
        // slot; with NONE slot 1 is null, so selected() stays null.
        if (source != Source.SKILL_TREE && presets[selectedSlot] == null) presets[selectedSlot] = presets[1];

        // The skill tree experience is preferred whenever its key exists, even if its value is 0.
        hotmXp = PvJson.has(skill, "experience.mining") ? PvJson.getLong(skill, "experience.mining", 0)
                : PvJson.getLong(mining, "experience", 0);
        tierInfo = PvLevels.of(PvLevels.HOTM, hotmXp);
        // Reports tier 0 only when there is no preset source and no positive experience; otherwise
        // the level comes from PvLevels.
        tier = source == Source.NONE && hotmXp <= 0 ? 0 : tierInfo.level();

        for (int i = 0; i < 3; i++) pool[i] = Math.max(0, PvJson.getLong(mining, "powder_" + POWDERS[i].toLowerCase(Locale.ROOT), 0));
        String dailyEffect = PvJson.getString(mining, "current_daily_effect");
        skyMall = dailyEffect == null ? "" : dailyEffect;
        skyMallChanged = PvJson.getLong(mining, "current_daily_effect_last_changed", 0);

        JsonObject raw = PvJson.object(mining, "crystals");
        hasCrystals = raw != null;
        // Long.MAX_VALUE acts as "no placement seen yet" for the minimum below.
        long minNucleus = Long.MAX_VALUE;
        for (int i = 0; i < CRYSTALS.length; i++) {
            String key = CRYSTALS[i][0] + "_crystal";
            JsonObject crystal = PvJson.object(raw, key);
            String state = PvJson.getString(crystal, "state");
            long placed = PvJson.getLong(crystal, "total_placed", 0);
            crystals.add(new Crystal(key, capitalise(CRYSTALS[i][0]), CRYSTALS[i][1],
                    state == null || state.isBlank() ? "NOT_FOUND" : state.toUpperCase(Locale.ROOT),
                    PvJson.getLong(crystal, "total_found", 0), placed));
            // Nucleus runs equal the fewest placements among the first five crystals, e.g.
            // placements 12, 9, 15, 9, 20 give 9.
            if (i < NUCLEUS_CRYSTALS) minNucleus = Math.min(minNucleus, placed);
        }
        nucleusRuns = minNucleus == Long.MAX_VALUE ? 0 : minNucleus;
        apiNucleusRuns = PvJson.getLong(profile, "leveling.completions.NUCLEUS_RUNS", 0);

        goblinKingQuests = (int) PvJson.getLong(mining, "biomes.goblin.king_quests_completed", 0);
        jungleTempleOpen = bool(PvJson.get(mining, "biomes.jungle.jungle_temple_open"));
        talkedToProfessor = bool(PvJson.get(mining, "biomes.precursor.talked_to_professor"));
        precursorParts = PvJson.array(mining, "biomes.precursor.parts_delivered").size();
        int ms = 0;
        // Keeps the highest tier number among matching objective strings, e.g. tier_3 and tier_7
        // give 7; a non-numeric suffix is skipped.
        for (JsonElement e : PvJson.array(profile, "objectives.tutorial")) {
            if (!e.isJsonPrimitive()) continue;
            String value = e.getAsString();
            if (value.startsWith("commission_milestone_reward_mining_xp_tier_"))
                try {
                    ms = Math.max(ms, Integer.parseInt(value.substring("commission_milestone_reward_mining_xp_tier_".length())));
                } catch (NumberFormatException ignored) {
                }
        }
        commissionMilestone = ms;
        fiestaOres = PvJson.getLong(profile, "leveling.mining_fiesta_ores_mined", 0);
        oresMined = PvJson.getLong(profile, "player_stats.pets.milestone.ores_mined", 0);

        JsonObject processes = PvJson.object(profile, "forge.forge_processes.forge_1");
        hasForge = PvJson.has(profile, "forge");
        if (processes != null) {
            for (String slotKey : processes.keySet()) {
                if (!(processes.get(slotKey) instanceof JsonObject item)) continue;
                String id = PvJson.getString(item, "id");
                if (id == null || id.isBlank()) continue;
                int slot;
                try {
                    // parseInt runs before getLong, so a non-numeric key throws even when the item
                    // has a slot field; the catch then re-reads slot with 0 as its default.
                    slot = (int) PvJson.getLong(item, "slot", Integer.parseInt(slotKey));
                } catch (NumberFormatException ignored) {
                    slot = (int) PvJson.getLong(item, "slot", 0);
                }
                String type = PvJson.getString(item, "type");
                forge.add(new ForgeItem(slot, id, type == null ? "" : type, PvJson.getLong(item, "startTime", 0)));
            }
            // Sorted by slot so the forge list is shown in slot order regardless of key order.
            forge.sort(java.util.Comparator.comparingInt(ForgeItem::slot));
        }

        JsonObject glacite = PvJson.object(profile, "glacite_player_data");
        hasGlacite = glacite != null;
        // True when any of the four mining-related sections is present.
        hasData = mining != null || skill != null || glacite != null || hasForge;
        mineshafts = PvJson.getLong(glacite, "mineshafts_entered", 0);
        // Fossil dust is read as a double and truncated toward zero.
        fossilDust = (long) PvJson.getDouble(glacite, "fossil_dust", 0);
        for (JsonElement e : PvJson.array(glacite, "fossils_donated"))
            if (e.isJsonPrimitive()) fossilsDonated.add(e.getAsString().toUpperCase(Locale.ROOT));
        for (int i = 0; i < CORPSES.length; i++)
            corpses[i] = PvJson.getLong(glacite, "corpses_looted." + CORPSES[i], 0);
        // Counts consecutive milestones met from the first; e.g. corpses 60, 6, 5, 0 pass the
        // first three rows and fail the 100 row, giving 3.
        int corpseRank = 0;
        for (long[] need : CORPSE_MILESTONES) {
            boolean enough = true;
            for (int i = 0; i < 4; i++) enough &= corpses[i] >= need[i];
            if (!enough) break;
            corpseRank++;
        }
        corpseMilestone = corpseRank;

        for (JsonElement e : PvJson.array(profile, "pets_data.pets"))
            if (e instanceof JsonObject pet && PvJson.getString(pet, "type") instanceof String type)
                petTypes.add(type.toUpperCase(Locale.ROOT));

        JsonObject perks = PvJson.object(profile, "player_data.perks");
        // Perks are read from player_data first and from dungeons only when the former is absent.
        if (perks == null) perks = PvJson.object(profile, "dungeons.perks");
        hasPerks = perks != null;
        if (perks != null)
            for (String key : perks.keySet()) {
                JsonElement e = perks.get(key);
                if (e == null || !e.isJsonPrimitive()) continue;
                try {
                    // Booleans count as 1 or 0; a non-numeric string throws NumberFormatException
                    // and that perk is left out.
                    essencePerks.put(key, e.getAsJsonPrimitive().isBoolean() ? (e.getAsBoolean() ? 1 : 0) : e.getAsInt());
                } catch (NumberFormatException ignored) {
                }
            }
        JsonObject ess = PvJson.object(profile, "currencies.essence");
        if (ess != null) for (String key : ess.keySet())
            essence.put(key.toUpperCase(Locale.ROOT), PvJson.getLong(ess, key + ".current", 0));

        addWeight("Experience", "Mining XP", PvJson.getDouble(profile, "player_data.experience.SKILL_MINING", 0), 2_500_000);
        Preset selected = selected();
        for (int i = 0; i < 3; i++)
            addWeight("Powder", POWDER_NAMES[i] + " Powder", selected == null ? pool[i] : powder(selected, i).total(), 400_000);
        JsonObject collection = PvJson.object(profile, "collection");
        for (Object[] c : COLE_COLLECTIONS)
            addWeight("Collections", (String) c[0], PvJson.getDouble(collection, (String) c[2], 0), ((Number) c[1]).doubleValue());
        // Kill counts come from the exact bestiary key first, else from a fragment match in player
        // stats.
        addWeight("Miscellaneous", "Scatha Kills", kills(profile, "scatha_10", "scatha"), 8);
        addWeight("Miscellaneous", "Worm Kills", kills(profile, "worm_5", "worm"), 12);
        addWeight("Miscellaneous", "Nucleus Runs", nucleusRuns, 2.5);
        double total = 0;
        for (WeightLine line : coleWeight) total += line.weight();
        coleWeightTotal = total;
    }

    /**
     * Negative amounts are clamped to 0 so no line can lower the total.
     */
    private void addWeight(String category, String label, double amount, double divisor) {
        coleWeight.add(new WeightLine(category, label, Math.max(0, amount), divisor));
    }

    @Nullable Preset selected() {
        return presets[selectedSlot];
    }

    /**
     * Legacy: available is the pool and total is pool plus spent. Otherwise available is pool
     * minus spent (at least 0) and total is max(pool, spent) plus core cost, e.g. pool 300,000,
     * spent 200,000, core level 4 gives available 100,000, core 350,000 and total 650,000 for
     * mithril.
     */
    Powder powder(Preset preset, int resource) {
        long spent = Math.max(0, preset.spent()[resource]);
        if (source == Source.LEGACY) return new Powder(pool[resource], spent, 0, pool[resource] + spent);
        long core = coreSpent(preset.core())[resource];
        return new Powder(Math.max(0, pool[resource] - spent), spent, core, Math.max(pool[resource], spent) + core);
    }

    /**
     * Adds tier tokens and pickaxe bonuses, e.g. tier 3 with pickaxe 5 gives 1 + 2 + 2 from tiers
     * plus 1 + 1 = 7.
     */
    static int tokens(int hotmTier, int pickaxe) {
        int total = 0;
        for (int i = 0; i < Math.min(hotmTier, TIER_TOKENS.length); i++) total += TIER_TOKENS[i];
        if (pickaxe >= 1) total++;
        if (pickaxe >= 5) total++;
        if (pickaxe >= 7) total++;
        if (pickaxe >= 10) total += 2;
        return total;
    }

    /**
     * Sums the cost of every core level from 2 up to the given level into its powder index, e.g.
     * level 6 gives mithril 350,000 and gemstone 700,000; levels above 10 are capped.
     */
    static long[] coreSpent(int level) {
        long[] out = new long[3];
        for (int i = 2; i <= Math.min(level, CORE_COSTS.length - 1); i++) out[CORE_POWDER[i]] += CORE_COSTS[i];
        return out;
    }

    /**
     * Returns -1 for ids outside POWDERS, so callers must check before indexing.
     */
    static int powderIndex(String id) {
        for (int i = 0; i < POWDERS.length; i++) if (POWDERS[i].equals(id)) return i;
        return -1;
    }

    /**
     * Returns the index of the highest threshold reached, or -1 below 2,500 ores; e.g. 30,000 ores
     * gives 2.
     */
    int rockRarity() {
        int rarity = -1;
        for (int i = 0; i < ROCK_ORES.length; i++) if (oresMined >= ROCK_ORES[i]) rarity = i;
        return rarity;
    }

    static String slotKey(String base, int slot) {
        return slot <= 1 ? base : base + "_" + slot;
    }

    /**
     * Entries prefixed toggle_ mark a node disabled only when set to false; other primitive
     * entries become levels, with booleans as 1 or 0, non-positive levels dropped, removed ids
     * skipped, and the higher level kept when two raw keys normalise to the same id.
     */
    private static void readNodes(JsonObject object, Map<String, Integer> out, Set<String> disabled) {
        for (String rawKey : object.keySet()) {
            JsonElement e = object.get(rawKey);
            if (e == null || !e.isJsonPrimitive()) continue;
            if (rawKey.startsWith("toggle_")) {
                if (e.getAsJsonPrimitive().isBoolean() && !e.getAsBoolean())
                    disabled.add(normalise(rawKey.substring("toggle_".length())));
                continue;
            }
            String key = normalise(rawKey);
            if (HotmLayout.REMOVED.contains(key)) continue;
            try {
                int level = e.getAsJsonPrimitive().isBoolean() ? (e.getAsBoolean() ? 1 : 0) : e.getAsInt();
                if (level > 0) out.merge(key, level, Math::max);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Null or blank input gives an empty string; otherwise the lower-cased id is remapped through
     * LEGACY_IDS when it has an entry.
     */
    private static String normalise(@Nullable String value) {
        if (value == null || value.isBlank()) return "";
        String key = value.toLowerCase(Locale.ROOT);
        return HotmLayout.LEGACY_IDS.getOrDefault(key, key);
    }

    /**
     * A positive exact bestiary count wins; otherwise every player_stats.kills key containing the
     * fragment, in any case, is summed.
     */
    private static double kills(JsonObject profile, String exact, String fragment) {
        double direct = PvJson.getDouble(profile, "bestiary.kills." + exact, 0);
        if (direct > 0) return direct;
        JsonObject all = PvJson.object(profile, "player_stats.kills");
        double total = 0;
        if (all != null) for (String key : all.keySet())
            if (key.toLowerCase(Locale.ROOT).contains(fragment)) total += PvJson.getDouble(all, key, 0);
        return total;
    }

    /**
     * Accepts a JSON boolean, any non-zero number, or the string "true" in any case; everything
     * else is false.
     */
    private static boolean bool(@Nullable JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsDouble() != 0;
        return "true".equalsIgnoreCase(e.getAsString());
    }

    /**
     * Splits on dashes and underscores and title-cases each part, e.g. "fiesta-ores_mined" becomes
     * "Fiesta Ores Mined"; empty parts from doubled separators are dropped.
     */
    static String capitalise(String id) {
        StringBuilder out = new StringBuilder();
        for (String part : id.replace('-', '_').split("_"))
            if (!part.isEmpty()) {
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        return out.toString();
    }

    /**
     * Known ids get a short label; a blank id shows a dash and any other id is title-cased.
     */
    static String skyMallName(String id) {
        return switch (id) {
            case "dig_speed", "mining_speed" -> "+100 Speed";
            case "mining_fortune" -> "+50 Fortune";
            case "powder_bonus" -> "+15% Powder";
            case "pickaxe_ability_cooldown" -> "-20% Cooldowns";
            case "goblin_chance" -> "10x Goblins";
            case "titanium_ore_multiplier" -> "5x Titanium";
            default -> id.isBlank() ? "–" : capitalise(id);
        };
    }

    /**
     * Unknown ids yield an empty string, unlike skyMallName.
     */
    static String skyMallLong(String id) {
        return switch (id) {
            case "dig_speed", "mining_speed" -> "Gain +100 Mining Speed.";
            case "mining_fortune" -> "Gain +50 Mining Fortune.";
            case "powder_bonus" -> "Gain +15% more Powder while mining.";
            case "pickaxe_ability_cooldown" -> "-20% Pickaxe Ability cooldowns.";
            case "goblin_chance" -> "10x chance to find Golden and Diamond Goblins.";
            case "titanium_ore_multiplier" -> "Gain 5x Titanium drops.";
            default -> "";
        };
    }
}
