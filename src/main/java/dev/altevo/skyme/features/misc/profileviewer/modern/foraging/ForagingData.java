/*
 * Turns one profile's JSON (the root object plus one member object) into ready-to-render values
 * for the Foraging tab, all read once in the constructor. The constructor works through the
 * sections in a fixed order: skills, skill-tree presets, whispers, daily forest data, gifts,
 * perks, Hina and honey, harp songs, essences and shards, hunting toolkit, safari, and attributes.
 * Each section fills final fields and collections. The private helpers turn uneven JSON shapes
 * into plain Java values: lenient booleans, counts, string lists, and merged numeric maps. Missing
 * data yields null skills, -1 for unknown numbers, empty strings or empty collections, so callers
 * can show blanks without re-reading JSON.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** All the profile fields the Foraging tab needs, pulled out up front. */
final class ForagingData {
    /** Level cap used for the Hunting skill. */
    static final int HUNTING_CAP = 50;
    /**
     * Index i of giftCounts and giftTiers belongs to LOGS[i], so both arrays are sized to match
     * these three entries.
     */
    static final String[] LOGS = {"FIG", "MANGROVE", "HELIX"};
    /**
     * Whisper ids read first, in this order, before any other ids found in the profile.
     */
    static final String[] WHISPERS = {"forest", "desert"};
    /**
     * Ticket keys placed first in the tickets map; any other numeric ticket keys follow.
     */
    static final String[] TICKETS = {"basic", "economy", "premium", "first_class"};
    /**
     * Shared key order for both biomeCaptures and milestones.
     */
    static final String[] BIOMES = {"forest", "cavern", "haunted", "icy", "desert"};
    /**
     * Toolkit groups read first; other array or object entries in the toolkit are appended after
     * them.
     */
    static final String[] TOOLKIT_GROUPS = {"TRAP", "FISHING_NET", "LASSO", "POCKET_BLACK_HOLE", "HUNTING_SCYTHE",
            "HUNTING_TOOLKIT"};

    /**
     * Built by skill(): level and fill are pinned to cap once reached, and toCap is the XP still
     * missing to reach the cap level, never negative.
     */
    record Skill(long xp, int level, double fill, int cap, boolean capped, long levelXp, long nextXp, long toCap) {}

    /**
     * levels keeps only nodes with a positive number; disabled keeps node names whose "toggle_"
     * entry is falsy; tokensSpent is -1 when absent and ability is "" when none is found.
     */
    record Preset(int slot, Map<String, Integer> levels, Set<String> disabled, int tokensSpent, String ability) {}

    /** Whisper tokens of one kind: {@code total} earned, and the spend per skill-tree slot (or a single legacy figure). */
    record Whisper(String id, long total, long legacySpent, Map<Integer, Long> spentBySlot) {
        /** Tokens spent in {@code slot}, or the legacy figure when there is no per-slot data. */
        long spent(int slot) { return spentBySlot.isEmpty() ? legacySpent : spentBySlot.getOrDefault(slot, 0L); }
        /** Tokens still unspent for {@code slot}. */
        long left(int slot) { return Math.max(0, total - spent(slot)); }
    }

    /**
     * best comes from the "_best_completion" key, completions and perfects are truncated from
     * doubles, and any part the profile lacks stays 0.
     */
    record Song(String id, double best, int completions, int perfects) {}

    /**
     * type is always stored lowercased so it matches the ownedByType keys.
     */
    record OwnedShard(String type, long amount, long captured) {}

    /**
     * Missing strings become "" and missing timestamps become 0.
     */
    record Trap(String item, String shard, String location, boolean captured, long placedAt, long captureTime) {}

    /** One hunting-toolkit item. {@code index} = the 0-based position within its group, matching the in-use flags. */
    record ToolkitSlot(String group, int index, boolean inUse, ItemStack stack) {}

    // ── skills / skill tree ──
    final @Nullable Skill foraging, hunting;
    /**
     * When false, foraging and hunting are both null.
     */
    final boolean skillsApi;                // experience object present
    /**
     * Its total() is the level cap passed to skill() for Foraging.
     */
    final HomeSkillCaps.ForagingCap foragingCap;
    final long hotfXp;                      // HOTF XP (skill_tree.experience.foraging)
    /**
     * Clamped, so a stored 0 reads as slot 1 and a stored 9 reads as slot 5; the read default is
     * 1.
     */
    final int selectedSlot;                 // 1..5
    /**
     * Holds only slots whose node object exists, inserted in ascending slot order.
     */
    final Map<Integer, Preset> presets = new LinkedHashMap<>();
    final boolean hasSkillTree;
    final long lastReset;                   // last_reset.foraging
    final boolean refundFree;               // skill_tree.refund_ability_free

    // ── forests / whispers ──
    final List<Whisper> whispers = new ArrayList<>();
    /**
     * Day stamps are compared with today(), where 0 or less counts as today.
     */
    final long dailyTrees, dailyTreesDay, dailyGifts, dailyLogsDay;
    final List<String> dailyLogs;
    /**
     * "" when the profile has no current daily effect.
     */
    final String dailyEffect;
    final boolean hasForaging;              // a foraging or foraging_core section exists

    // ── gifts + personal bests ──
    final long[] giftCounts = new long[3];
    /**
     * Highest milestone tier claimed per log, indexed like LOGS.
     */
    final int[] giftTiers = new int[3];
    final boolean hasGifts;
    /**
     * The three log keys come first when present, then any other personal-best keys in profile
     * order.
     */
    final Map<String, Long> personalBests = new LinkedHashMap<>();

    // ── perks ──
    final Map<String, Integer> essencePerks = new HashMap<>();
    /**
     * A subset of essencePerks: every numeric perk lands in essencePerks, and only keys with these
     * two prefixes are copied here as well.
     */
    final Map<String, Integer> starlynPerks = new LinkedHashMap<>(); // agatha_* + miria_*

    // ── Hina + Fish Family ──
    final List<String> fishFamily;
    final int hinaTier, hinaTasksDone;     // hinaTier is -1 when tier_claimed is missing
    final long raceBest;
    final int beacon;  // 0..10, -1 if unknown
    /**
     * Both come from count(): number of object keys, array length, or a plain number.
     */
    final int honeyTrees, honeyRefills;
    /**
     * Prettified names, filled only when smeared_trees is an object (from its keys) or an array
     * (from its primitive elements).
     */
    final List<String> honeyTreeNames = new ArrayList<>();

    // ── harp ──
    final boolean harpPresent, harpTalisman;
    final String harpSelected;
    /**
     * One entry per song id, in the order the id first appears in the harp data.
     */
    final List<Song> songs = new ArrayList<>();

    // ── essence / shard hunts ──
    final long forestEssence, safariEssence, uniqueShards, fusedShards, pelts;
    /**
     * Only positive counts; the five known hunt kinds come first, then any other shard_*_hunts
     * keys.
     */
    final Map<String, Long> hunts = new LinkedHashMap<>();
    /**
     * Sorted by amount, largest first; List.sort is stable, so equal amounts keep their profile
     * order.
     */
    final List<OwnedShard> ownedShards = new ArrayList<>();
    /**
     * If two entries share a lowercased type, the later one replaces the earlier here, while the
     * list keeps both.
     */
    final Map<String, OwnedShard> ownedByType = new HashMap<>();
    final List<Trap> traps = new ArrayList<>();

    // ── hunting toolkit ──
    final boolean hasToolkit, toolkitUnlocked;
    /**
     * Ordered by group (known groups first) and then by slot index within each group.
     */
    final List<ToolkitSlot> toolkit = new ArrayList<>();

    // ── safari ──
    final boolean hasSafari;
    /**
     * These sets hold ForagingRepo.key forms for lookups, while the Id lists keep the raw strings
     * in profile order.
     */
    final Set<String> critters = new HashSet<>(), sparkling = new HashSet<>();
    final List<String> critterIds = new ArrayList<>(), sparklingIds = new ArrayList<>();
    final long sparklingCaptured;
    /**
     * Both maps are filled by readCounts: known keys first, keys lowercased and merged.
     */
    final Map<String, Long> biomeCaptures = new LinkedHashMap<>(), tickets = new LinkedHashMap<>();
    /**
     * Milestone tiers per biome, narrowed from long to int after readCounts.
     */
    final Map<String, Integer> milestones = new LinkedHashMap<>();

    // ── attributes (Syphoned Essence) ──
    final boolean hasAttributes;
    /**
     * Keys are lowercased; only numeric stacks are kept.
     */
    final Map<String, Integer> syphoned = new HashMap<>();

    /**
     * The sections are read in sequence because later steps use earlier results: the preset
     * ability fallback needs selectedSlot, and hasSkillTree needs both hotfXp and presets.
     */
    ForagingData(JsonObject root, JsonObject member) {
        // ── skills ──
        JsonObject exp = PvJson.object(member, "player_data.experience");
        skillsApi = exp != null;
        // The cap is read before the Foraging skill is built because its total() bounds the level.
        foragingCap = HomeSkillCaps.foragingCap(root, member);
        foraging = exp == null ? null : skill("Foraging", PvJson.getLong(exp, "SKILL_FORAGING", 0), foragingCap.total());
        // Hunting exists only when its key is present, so a profile without it shows no Hunting
        // skill rather than level 0.
        hunting = exp != null && exp.has("SKILL_HUNTING") ? skill("Hunting", PvJson.getLong(exp, "SKILL_HUNTING", 0), HUNTING_CAP) : null;

        // ── skill tree (HOTF + presets) ──
        JsonObject tree = PvJson.object(member, "skill_tree");
        hotfXp = PvJson.getLong(tree, "experience.foraging", 0);
        selectedSlot = Math.clamp(PvJson.getLong(tree, "selected_skill_tree_slot.foraging", 1), 1, 5);
        JsonObject nodes = PvJson.object(tree, "nodes");
        for (int s = 1; s <= 5; s++) {
            // Slot 1 uses the bare "foraging" key and slots 2 to 5 use "foraging_N"; the same
            // naming applies to tokens_spent and selected_ability below.
            JsonObject nd = PvJson.object(nodes, s == 1 ? "foraging" : "foraging_" + s);
            if (nd == null) continue;
            Map<String, Integer> levels = new LinkedHashMap<>();
            Set<String> disabled = new HashSet<>();
            for (Map.Entry<String, JsonElement> e : nd.entrySet()) {
                // Only primitive values are read; nested objects under a node are skipped.
                if (!(e.getValue() instanceof JsonPrimitive p)) continue;
                if (e.getKey().startsWith("toggle_")) {
                    // A "toggle_" entry that is false, 0 or not "true" marks the node as disabled.
                    // For example, "toggle_x": false adds "x".
                    if (!truthy(p)) disabled.add(e.getKey().substring("toggle_".length()));
                } else if (p.isNumber() && p.getAsInt() > 0) levels.put(e.getKey(), p.getAsInt());
            }
            // The -1 read default marks an unknown spend and is kept as-is in the Preset.
            int spent = (int) PvJson.getLong(tree, "tokens_spent." + (s == 1 ? "forest" : "forest_" + s), -1);
            String ability = PvJson.getString(tree, "selected_ability." + (s == 1 ? "foraging" : "foraging_" + s));
            // The selected slot may store its ability only under the base key, so it falls back to
            // that key; for slot 1 both reads use the same key.
            if (ability == null && s == selectedSlot) ability = PvJson.getString(tree, "selected_ability.foraging");
            presets.put(s, new Preset(s, levels, disabled, spent, ability == null ? "" : ability));
        }
        // A tree object with neither HOTF XP nor any preset slot counts as no skill tree.
        hasSkillTree = tree != null && (hotfXp > 0 || !presets.isEmpty());
        lastReset = PvJson.getLong(tree, "last_reset.foraging", 0);
        // Pattern matching makes a missing or non-primitive value read as false.
        refundFree = tree != null && tree.get("refund_ability_free") instanceof JsonPrimitive p && truthy(p);

        // ── forests / whispers ──
        JsonObject core = PvJson.object(member, "foraging_core");
        JsonObject whispersObj = PvJson.object(core, "whispers");
        if (whispersObj != null) {
            // Known whisper types first, then any others in the order the profile lists them.
            List<String> ids = new ArrayList<>(List.of(WHISPERS));
            // Keeps the known ids first, then adds any other ids in profile order, with no
            // duplicates.
            for (String id : whispersObj.keySet()) if (!ids.contains(id)) ids.add(id);
            for (String id : ids) {
                JsonObject w = PvJson.object(whispersObj, id);
                if (w == null) continue;
                // Numeric keys hold the spend per slot, either as {spent:N} or as a bare number.
                Map<Integer, Long> bySlot = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : w.entrySet()) {
                    // Non-numeric keys such as "total" and "spent" are skipped here, so only slot
                    // entries reach bySlot.
                    int slot; try { slot = Integer.parseInt(e.getKey()); } catch (NumberFormatException ignored) { continue; }
                    // A slot is either an object with "spent" or a bare number; anything else
                    // records 0 for that slot.
                    long sp = e.getValue() instanceof JsonObject so ? PvJson.getLong(so, "spent", 0)
                            : e.getValue() instanceof JsonPrimitive pp && pp.isNumber() ? pp.getAsLong() : 0L;
                    bySlot.put(slot, sp);
                }
                long total = PvJson.getLong(w, "total", 0);
                // A whisper is dropped only when it has neither a positive total nor any slot
                // data.
                if (total <= 0 && bySlot.isEmpty()) continue;
                whispers.add(new Whisper(id, total, PvJson.getLong(w, "spent", 0), bySlot));
            }
        }
        // The legacy fields are used only when the whispers object produced nothing. Example:
        // forests_whispers 40 and spent 60 give total 100, spent 60, so left(any slot) is 40.
        if (whispers.isEmpty() && core != null && (core.has("forests_whispers") || core.has("forests_whispers_spent"))) {
            long spent = PvJson.getLong(core, "forests_whispers_spent", 0);
            // The empty slot map makes spent() return the legacy figure for every slot.
            whispers.add(new Whisper("forest", PvJson.getLong(core, "forests_whispers", 0) + spent, spent, Map.of()));
        }
        dailyTrees = PvJson.getLong(core, "daily_trees_cut", 0);
        dailyTreesDay = PvJson.getLong(core, "daily_trees_cut_day", 0);
        dailyGifts = PvJson.getLong(core, "daily_gifts", 0);
        dailyLogs = strings(PvJson.array(core, "daily_log_cut"));
        dailyLogsDay = PvJson.getLong(core, "daily_log_cut_day", 0);
        String effect = PvJson.getString(core, "current_daily_effect");
        dailyEffect = effect == null ? "" : effect;
        JsonObject forage = PvJson.object(member, "foraging");
        // Either section counts, since daily data sits under foraging_core while gifts and Hina
        // sit under foraging.
        hasForaging = forage != null || core != null;

        // ── gifts + personal bests ──
        JsonObject gifts = PvJson.object(forage, "tree_gifts");
        hasGifts = gifts != null;
        for (int i = 0; i < LOGS.length; i++) {
            giftCounts[i] = PvJson.getLong(gifts, LOGS[i], 0);
            // Claimed milestone tiers are read from a nested object keyed by the same log ids as
            // the counts.
            giftTiers[i] = (int) PvJson.getLong(gifts, "milestone_tier_claimed." + LOGS[i], 0);
        }
        JsonObject pb = PvJson.object(forage, "starlyn.personal_bests");
        if (pb != null) {
            for (String k : List.of("FIG_LOG", "MANGROVE_LOG", "HELIX_LOG"))
                if (pb.has(k)) personalBests.put(k, PvJson.getLong(pb, k, 0));
            // Adds the remaining keys after the three logs without replacing them.
            for (String k : pb.keySet())
                if (!personalBests.containsKey(k)) personalBests.put(k, PvJson.getLong(pb, k, 0));
        }

        // ── perks ──
        JsonObject perks = PvJson.object(member, "player_data.perks");
        if (perks != null) {
            for (Map.Entry<String, JsonElement> e : perks.entrySet())
                if (e.getValue() instanceof JsonPrimitive p && p.isNumber()) {
                    essencePerks.put(e.getKey(), p.getAsInt());
                    // Perks with these prefixes appear in both maps.
                    if (e.getKey().startsWith("agatha_") || e.getKey().startsWith("miria_"))
                        starlynPerks.put(e.getKey(), p.getAsInt());
                }
        }

        // ── Hina + Fish Family ──
        fishFamily = strings(PvJson.array(forage, "fish_family"));
        // The -1 read default tells "never claimed" apart from tier 0.
        hinaTier = (int) PvJson.getLong(forage, "hina.tasks.tier_claimed", -1);
        hinaTasksDone = PvJson.array(forage, "hina.tasks.completed_tasks").size();
        raceBest = PvJson.getLong(member, "player_stats.races.foraging_race_best_time", -1);
        // Searches several objects in turn; see beacon().
        beacon = beacon(member, forage, core);
        JsonObject honey = PvJson.object(forage, "honey");
        honeyTrees = count(honey == null ? null : honey.get("smeared_trees"));
        honeyRefills = count(honey == null ? null : honey.get("refill_times"));
        // Only names are taken here, while honeyTrees above counts the same value.
        if (honey != null && honey.get("smeared_trees") instanceof JsonObject smObj)
            for (String k : smObj.keySet()) honeyTreeNames.add(ForagingRepo.pretty(k));
        else if (honey != null && honey.get("smeared_trees") instanceof JsonArray smArr)
            for (JsonElement el : smArr) if (el.isJsonPrimitive()) honeyTreeNames.add(ForagingRepo.pretty(el.getAsString()));

        // ── harp ──
        JsonObject harp = PvJson.object(forage, "songs.harp");
        // The song data may sit under songs.harp or directly under harp; the first is preferred.
        if (harp == null) harp = PvJson.object(forage, "harp");
        // The talisman marker may sit in several places; a completed "talk_to_melody_2" objective also counts.
        JsonObject harpQuest = PvJson.object(member, "quests.harp_quest");
        // Song stats are read from the harp object when it exists, otherwise from the harp quest
        // object.
        JsonObject harpData = harp != null ? harp : harpQuest;
        harpPresent = harpData != null;
        // Any one of the four sources is enough to mark the talisman as claimed.
        harpTalisman = bool(harp, "claimed_talisman") || bool(harpQuest, "claimed_talisman")
                || bool(PvJson.object(forage, "songs"), "claimed_talisman")
                || "COMPLETE".equalsIgnoreCase(PvJson.getString(member, "objectives.talk_to_melody_2.status"));
        String sel = PvJson.getString(harp, "selected_song");
        // Selected song from the harp object first, then from the quest object, else "".
        if (sel == null) sel = PvJson.getString(harpQuest, "selected_song");
        harpSelected = sel == null ? "" : sel;
        if (harpData != null) {
            Map<String, double[]> bySong = new LinkedHashMap<>(); // best, completions, perfects
            for (Map.Entry<String, JsonElement> e : harpData.entrySet()) {
                String k = e.getKey();
                if (!k.startsWith("song_") || !(e.getValue() instanceof JsonPrimitive pr) || !pr.isNumber()) continue;
                String rest = k.substring("song_".length());
                String id; int field;
                // "_perfect_completions" must be tested before "_completions", since the latter is
                // also its suffix. Example: song_x_perfect_completions sets field 2 of id "x", not
                // field 1 of "x_perfect".
                if (rest.endsWith("_perfect_completions")) { id = rest.substring(0, rest.length() - "_perfect_completions".length()); field = 2; }
                else if (rest.endsWith("_best_completion")) { id = rest.substring(0, rest.length() - "_best_completion".length()); field = 0; }
                else if (rest.endsWith("_completions")) { id = rest.substring(0, rest.length() - "_completions".length()); field = 1; }
                else continue;
                // Each song id gets one array of best, completions and perfects, filled in as its
                // keys appear.
                bySong.computeIfAbsent(id, s2 -> new double[3])[field] = pr.getAsDouble();
            }
            for (Map.Entry<String, double[]> e : bySong.entrySet())
                songs.add(new Song(e.getKey(), e.getValue()[0], (int) e.getValue()[1], (int) e.getValue()[2]));
        }

        // ── essences + shards + traps ──
        forestEssence = PvJson.getLong(member, "currencies.essence.FOREST.current", -1);
        safariEssence = PvJson.getLong(member, "currencies.essence.SAFARI.current", -1);
        JsonObject stats = PvJson.object(member, "player_stats");
        uniqueShards = PvJson.getLong(stats, "unique_shards", -1);
        JsonObject shards = PvJson.object(member, "shards");
        fusedShards = PvJson.getLong(shards, "fused", -1);
        pelts = PvJson.getLong(member, "quests.trapper_quest.pelt_count", -1);
        if (stats != null) {
            // The known hunt kinds go in first so they keep this order in the map.
            for (String t : List.of("fishing", "combat", "salt", "forest", "trap")) {
                long v = PvJson.getLong(stats, "shard_" + t + "_hunts", 0);
                if (v > 0) hunts.put(t, v);
            }
            for (String k : stats.keySet())
                if (k.startsWith("shard_") && k.endsWith("_hunts")) {
                    String t = k.substring("shard_".length(), k.length() - "_hunts".length());
                    long v = PvJson.getLong(stats, k, 0);
                    // The containsKey check stops a known kind from being written twice;
                    // non-positive counts are skipped.
                    if (v > 0 && !hunts.containsKey(t)) hunts.put(t, v);
                }
        }
        for (JsonElement el : PvJson.array(shards, "owned")) {
            if (!(el instanceof JsonObject o)) continue;
            String type = PvJson.getString(o, "type");
            // Entries with no type are skipped, since the type is the lookup key.
            if (type == null || type.isEmpty()) continue;
            OwnedShard os = new OwnedShard(type.toLowerCase(Locale.ROOT),
                    PvJson.getLong(o, "amount_owned", 0), PvJson.getLong(o, "captured", 0));
            ownedShards.add(os);
            ownedByType.put(os.type(), os); // type is lowercased already
        }
        // Sorted after all entries are added; ownedByType is unaffected because it holds the same
        // record objects.
        ownedShards.sort(Comparator.comparingLong(OwnedShard::amount).reversed());
        for (JsonElement el : PvJson.array(shards, "traps.active_traps")) {
            if (!(el instanceof JsonObject o)) continue;
            // Each missing string becomes "" through orEmpty, and the captured flag uses the
            // lenient bool().
            traps.add(new Trap(orEmpty(PvJson.getString(o, "trap_item")), orEmpty(PvJson.getString(o, "shard")),
                    orEmpty(PvJson.getString(o, "location")), bool(o, "captured"),
                    PvJson.getLong(o, "placed_at", 0), PvJson.getLong(o, "capture_time", 0)));
        }

        // ── hunting toolkit ──
        // Each group holds its items either as an ARRAY or as an OBJECT keyed by slot index ({"0":item,...}).
        // Known groups come first, then any other array/object entries; IN_USE holds each group's per-slot flags.
        JsonObject tk = PvJson.object(forage, "hunting_toolkit");
        hasToolkit = tk != null;
        // Read leniently, so true, a non-zero number or "true" all count.
        toolkitUnlocked = bool(tk, "IS_UNLOCKED");
        if (tk != null) {
            JsonObject inUse = PvJson.object(tk, "IN_USE");
            List<String> groups = new ArrayList<>(List.of(TOOLKIT_GROUPS));
            // Skips the two control keys and any primitive entries, so only item containers become
            // groups.
            for (String g : tk.keySet()) // also pick up groups not in TOOLKIT_GROUPS
                if (!groups.contains(g) && !g.equals("IN_USE") && !g.equals("IS_UNLOCKED") && (tk.get(g).isJsonArray() || tk.get(g).isJsonObject()))
                    groups.add(g);
            for (String group : groups)
                readToolkitGroup(tk.get(group), PvJson.object(inUse, group), group);
        }

        // ── safari ──
        JsonObject safari = PvJson.object(member, "safari");
        // An empty safari object counts as no safari data.
        hasSafari = safari != null && !safari.isEmpty();
        for (String id : strings(PvJson.array(safari, "discovered_critters"))) {
            critterIds.add(id);
            critters.add(ForagingRepo.key(id));
        }
        for (String id : strings(PvJson.array(safari, "discovered_sparkling_critters"))) {
            sparklingIds.add(id);
            sparkling.add(ForagingRepo.key(id));
        }
        sparklingCaptured = PvJson.getLong(safari, "total_captured_sparkling_critters", 0);
        readCounts(PvJson.object(safari, "biome_captures"), BIOMES, biomeCaptures);
        readCounts(PvJson.object(safari, "tickets"), TICKETS, tickets);
        Map<String, Long> ms = new LinkedHashMap<>();
        readCounts(PvJson.object(safari, "milestone_claimed_tiers"), BIOMES, ms);
        // Copies the merged tier counts as ints, keeping the BIOMES-first order.
        ms.forEach((b, v) -> milestones.put(b, v.intValue()));

        // ── attributes ──
        JsonObject stacks = PvJson.object(member, "attributes.stacks");
        hasAttributes = stacks != null;
        if (stacks != null)
            for (Map.Entry<String, JsonElement> e : stacks.entrySet())
                if (e.getValue() instanceof JsonPrimitive p && p.isNumber())
                    syphoned.put(e.getKey().toLowerCase(Locale.ROOT), p.getAsInt());
    }

    /**
     * Returns the preset for selectedSlot, or else the lowest stored slot, or null when no slot
     * exists.
     */
    @Nullable Preset selectedPreset() {
        Preset p = presets.get(selectedSlot);
        return p != null ? p : (presets.isEmpty() ? null : presets.values().iterator().next());
    }

    /** {@code true} when {@code day<=0} or it equals today's epoch-day number. */
    static boolean today(long day) { return day <= 0 || day == System.currentTimeMillis() / 86_400_000L; }

    // ── hunting toolkit parsing (array ↔ object slot shapes) ──

    /** Reads one toolkit group whose contents are an array or an object; resolves each slot's in-use flag by index. */
    private void readToolkitGroup(@Nullable JsonElement body, @Nullable JsonObject inUseObj, String group) {
        // Array form: slot index equals array position, and every element, even an empty one, gets
        // a slot.
        if (body instanceof JsonArray arr) {
            for (int i = 0; i < arr.size(); i++) toolkit.add(new ToolkitSlot(group, i, used(inUseObj, i), decode(arr.get(i))));
        } else if (body instanceof JsonObject obj) {
            int max = -1;
            // Object form: the highest numeric key sets the slot count, and non-numeric keys are
            // ignored.
            for (String k : obj.keySet()) try { max = Math.max(max, Integer.parseInt(k)); } catch (NumberFormatException ignored) {}
            // Gaps are filled. Keys "0" and "2" produce slots 0, 1 and 2, and slot 1 decodes null
            // to EMPTY.
            for (int i = 0; i <= max; i++) toolkit.add(new ToolkitSlot(group, i, used(inUseObj, i), decode(obj.get(String.valueOf(i)))));
        }
    }

    /** Reads a slot's in-use flag from the group's IN_USE object by the slot's numeric index. */
    private static boolean used(@Nullable JsonObject inUseObj, int i) {
        // The in-use flag is matched by the same string index the slot uses.
        return inUseObj != null && inUseObj.get(String.valueOf(i)) instanceof JsonPrimitive p && truthy(p);
    }

    /** Decodes one toolkit slot from an item object or a bare data string; the first non-empty stack wins. */
    private static ItemStack decode(@Nullable JsonElement el) {
        try {
            JsonObject o;
            if (el instanceof JsonObject jo) o = jo;
            else if (el instanceof JsonPrimitive p && p.isString() && !p.getAsString().isEmpty()) {
                o = new JsonObject();
                o.addProperty("data", p.getAsString());
            } else return ItemStack.EMPTY;
            // A new loader is made per slot, and empty stacks are passed over in favour of the
            // first real item.
            for (ItemStack s : new ItemLoader().loadItems(o)) if (!s.isEmpty()) return s;
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }

    // ── helpers ──

    private static Skill skill(String name, long xp, int cap) {
        LevelFinder.LevelInfo li = LevelFinder.getLevelInfo(name, xp);
        int level = li.level;
        double fill = li.fill;
        boolean capped = false;
        // At or past the cap the level is pinned and the bar shown full. Example: cap 50 and a
        // table level of 54 give level 50, fill 1, capped.
        if (level >= cap) { level = cap; fill = 1; capped = true; }
        // Clamped at 0, so XP beyond the cap gives toCap 0.
        long toCap = Math.max(0, xpForLevel(name, cap) - xp);
        return new Skill(xp, level, fill, cap, capped, li.levelXP, li.nextLevelXP, toCap);
    }

    /** Cumulative XP needed to reach {@code level} in a skill — binary searches {@link LevelFinder} for the lowest XP that yields that level. */
    private static long xpForLevel(String name, int level) {
        // The search runs over [0, 2^40], the XP range this search treats as reachable.
        long lo = 0, hi = 1L << 40;
        // Halving MAX_VALUE keeps xpForLevel(...) - xp from overflowing in skill().
        if (LevelFinder.getLevelInfo(name, hi).level < level) return Long.MAX_VALUE / 2; // beyond the table → effectively unreachable
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            // Finds the lowest XP whose level is at least the target, assuming levels never drop
            // as XP grows.
            if (LevelFinder.getLevelInfo(name, mid).level >= level) hi = mid; else lo = mid + 1;
        }
        return lo;
    }

    /**
     * Beacon signal strength (0–10). Scans the known keys in several profile objects in order and takes the first
     * numeric hit, clamped to 0..10. Returns -1 when no beacon field is found.
     */
    private static int beacon(JsonObject member, @Nullable JsonObject forage, @Nullable JsonObject core) {
        String[] keys = {"beacon_signal_strength", "moonglade_beacon", "moonglade_beacon_level",
                "galatea_beacon", "galatea_beacon_level", "signal_strength", "beacon_level"};
        // Objects are tried in this order, and for each object every key in turn, so an earlier
        // object's key beats a later one.
        JsonObject[] objs = {core, forage, PvJson.object(member, "player_data"),
                PvJson.object(member, "player_data.perks"), PvJson.object(member, "player_stats")};
        for (JsonObject o : objs) {
            if (o == null) continue;
            // The first numeric hit wins and is clamped. Example: 15 returns 10 and -2 returns 0.
            for (String k : keys) if (o.get(k) instanceof JsonPrimitive p && p.isNumber()) return Math.clamp(p.getAsInt(), 0, 10);
        }
        return -1;
    }

    /** Sums the numeric entries of an object by lowercased key; the {@code known} keys go into {@code into} first, in order, then the rest. */
    private static void readCounts(@Nullable JsonObject obj, String[] known, Map<String, Long> into) {
        if (obj == null) return;
        Map<String, Long> all = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet())
            if (e.getValue() instanceof JsonPrimitive p && p.isNumber())
                all.merge(e.getKey().toLowerCase(Locale.ROOT), p.getAsLong(), Long::sum);
        // Moving known keys out first puts them at the front of into, with the rest following in
        // first-seen order.
        for (String k : known) if (all.containsKey(k)) into.put(k, all.remove(k));
        // putAll adds to whatever into already holds and overwrites matching keys.
        into.putAll(all);
    }

    /** Size-like extractor: objects count their keys, arrays their length, primitives their int value; everything else {@code 0}. */
    private static int count(@Nullable JsonElement e) {
        if (e instanceof JsonObject o) return o.size();
        if (e instanceof JsonArray a) return a.size();
        // A numeric primitive counts as its own value, not as 1.
        if (e instanceof JsonPrimitive p && p.isNumber()) return p.getAsInt();
        return 0;
    }

    /** Reads a JSON array as a list of its non-blank primitive string elements (ignores non-primitives and blanks). */
    private static List<String> strings(JsonArray arr) {
        List<String> out = new ArrayList<>();
        for (JsonElement el : arr)
            if (el.isJsonPrimitive() && !el.getAsString().isBlank()) out.add(el.getAsString());
        return out;
    }

    /** Reads {@code key} on {@code o} as a boolean (number ≠ 0 is true). Returns {@code false} for null/missing/non-primitive values. */
    private static boolean bool(@Nullable JsonObject o, String key) {
        // Routes through truthy(), so "true" strings and non-zero numbers count as set.
        return o != null && o.get(key) instanceof JsonPrimitive p && truthy(p);
    }

    /** Lenient boolean read of a primitive: booleans as-is, numbers as non-zero, anything else as "true"-string compare. */
    private static boolean truthy(JsonPrimitive p) {
        if (p.isBoolean()) return p.getAsBoolean();
        // Any non-zero number is true, including fractions such as 0.5.
        if (p.isNumber()) return p.getAsDouble() != 0;
        // Only the text "true" in any case passes; the string "1" is false.
        return "true".equalsIgnoreCase(p.getAsString());
    }

    /**
     * Turns a missing string into "" so the records never hold null text.
     */
    private static String orEmpty(@Nullable String s) { return s == null ? "" : s; }
}
