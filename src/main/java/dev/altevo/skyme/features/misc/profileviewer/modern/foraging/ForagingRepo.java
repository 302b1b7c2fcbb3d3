/*
 * Loads the Foraging data from the shared NEU repo files into one immutable snapshot per repo
 * generation: the tree layout and its formulas, the HOTF tier table, the attribute shards with
 * their cost tables, the safari critters and the two essence shops. get() returns the current
 * snapshot at once and starts a background re-read when the manager reports a new generation,
 * while loadNow() reads on the caller's thread. Both paths go through the synchronized read(),
 * which builds a fresh instance and swaps it in. A missing or unreadable file leaves its section
 * empty, or falls back to the built-in HOTF table, and an exception thrown while parsing is logged
 * without replacing a snapshot that is already loaded.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;
import io.github.moulberry.repo.data.NEUItem;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Foraging Pv's NEU-repo data: the tree layout ({@code constants/hotflayout.json}), the HOTF leveling table, the attribute shards, the safari critters
 * from the bestiary and the forest/safari essence shops — read through NeuRepoManager. Without a repo the built-in HOTF table is used.
 */
final class ForagingRepo {

    /** The built-in Heart of the Forest table — 8 tiers. */
    private static final long[] HOTF_FALLBACK = {0, 3_000, 9_000, 25_000, 60_000, 100_000, 150_000, 200_000};

    /** The rarity names, lowest first. */
    static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC");

    /**
     * The last snapshot that was built successfully. It is volatile so that a snapshot built on
     * the async thread becomes visible to the thread that renders.
     */
    private static volatile @Nullable ForagingRepo instance;
    /**
     * Set by get() while a background read is pending, so that further calls don't start more
     * reads and loadNow() skips its own read.
     */
    private static volatile boolean loading;
    /**
     * True only when the latest read failed and no earlier snapshot exists.
     */
    private static volatile boolean failed;

    /** One perk slot from the tree layout, at its grid position. */
    record Perk(String id, String name, int x, int y, int maxLevel, boolean ability,
                @Nullable Object item, @Nullable Object powder, @Nullable Object cost, @Nullable Object stat,
                List<String> lore) {
    }

    /** One forest/safari shop perk with its per-level costs. */
    record ShopPerk(String id, String name, int[] costs) {
    }

    /** An attribute shard: its repo/bazaar identity, description and family. */
    record Shard(String stackId, String shardName, String ability, String rarity,
                 String internalName, String bazaarName, String alignment, List<String> family,
                 List<String> description, boolean unconsumable) {
        String ownedKey() {
            // The bazaar name, lower-cased and with a leading "shard_" removed: "SHARD_FOO"
            // becomes "foo".
            String b = bazaarName.toLowerCase(Locale.ROOT);
            return b.startsWith("shard_") ? b.substring(6) : b;
        }
    }

    /** A bestiary critter, keyed by {@link #key(String)} of its name. */
    record Critter(String key, String name, String biome, ItemStack head) {
    }

    final List<Perk> perks;
    final Map<String, Perk> perkById;
    /**
     * maxX and maxY are the largest perk grid coordinates, or 0 when the layout has no perks.
     */
    final int maxX;
    final int maxY;
    /**
     * Named functions defined by the layout's prelude strings, filled by HotfExpr.define.
     */
    final Map<String, HotfExpr.Function> functions;
    /**
     * Maps each powder name to its "costLine" text, which is "" when that key is absent.
     */
    final Map<String, String> powderCostLines;
    /**
     * Cumulative XP per HOTF tier, taken from the repo's leveling file or from HOTF_FALLBACK.
     */
    final long[] hotfTable;
    /** Cost tables from "attribute_levelling", keyed in upper case; "COMMON" is the fallback. */
    final Map<String, int[]> shardCosts;
    final List<Shard> shards;
    final List<Critter> critters;
    final List<ShopPerk> forestShop;
    final List<ShopPerk> safariShop;

    /**
     * Any exception thrown here, such as a non-numeric table entry, reaches read(), which logs it
     * and keeps the previous instance.
     */
    private ForagingRepo() {
        JsonObject layout = read("constants/hotflayout.json");
        JsonObject hotf = layout != null && layout.get("hotf") instanceof JsonObject h ? h : null;
        // The prelude's function definitions
        functions = new HashMap<>();
        // Only string entries of the prelude are defined, in array order, into the shared
        // functions map.
        if (layout != null && layout.get("prelude") instanceof JsonArray pre) {
            for (com.google.gson.JsonElement el : pre) {
                if (el.isJsonPrimitive()) {
                    HotfExpr.define(el.getAsString(), functions);
                }
            }
        }

        // Powders: name → their cost line
        powderCostLines = new HashMap<>();
        if (hotf != null && hotf.get("powders") instanceof JsonObject pw) {
            for (String n : pw.keySet()) {
                powderCostLines.put(n, string(pw.getAsJsonObject(n), "costLine"));
            }
        }

        // Perks: item/powder/cost/stat formulas parsed up front
        List<Perk> p = new ArrayList<>();
        int xx = 0;
        int yy = 0;
        if (hotf != null && hotf.get("perks") instanceof JsonObject ps) {
            for (var e : ps.entrySet()) {
                // Perk entries that are not objects are skipped, and they don't widen the grid
                // bounds.
                if (!(e.getValue() instanceof JsonObject def)) {
                    continue;
                }
                // A missing or non-numeric coordinate becomes 0 through number().
                int x = (int) number(def, "x");
                int y = (int) number(def, "y");
                List<String> lore = new ArrayList<>();
                if (def.get("lore") instanceof JsonArray la) {
                    for (com.google.gson.JsonElement l : la) {
                        // A lore entry that is not a string becomes an empty line, so the line
                        // count stays the same.
                        lore.add(l.isJsonPrimitive() ? l.getAsString() : "");
                    }
                }
                String name = string(def, "name");
                // The name falls back to pretty(id), and maxLevel is at least 1, so a missing or
                // zero value gives 1. isAbility counts only when it is a primitive true. Item,
                // cost and stat are always parsed as expressions, while powder goes through
                // parseOrSymbol so that a plain powder name stays a string.
                p.add(new Perk(e.getKey(), name.isEmpty() ? pretty(e.getKey()) : name, x, y,
                        Math.max(1, (int) number(def, "maxLevel")),
                        def.has("isAbility") && def.get("isAbility").isJsonPrimitive() && def.get("isAbility").getAsBoolean(),
                        HotfExpr.parse(string(def, "item")),
                        parseOrSymbol(string(def, "powder")),
                        HotfExpr.parse(string(def, "cost")),
                        HotfExpr.parse(string(def, "stat")),
                        List.copyOf(lore)
                ));
                xx = Math.max(xx, x);
                yy = Math.max(yy, y);
            }
        }
        perks = List.copyOf(p);
        Map<String, Perk> byId = new HashMap<>();
        for (Perk perk : p) {
            byId.put(perk.id(), perk);
        }
        perkById = Map.copyOf(byId);
        maxX = xx;
        maxY = yy;                              // the layout grid's largest coordinates

        // The HOTF leveling table from the NEU repo
        JsonObject leveling = read("constants/leveling.json");
        long[] table = HOTF_FALLBACK;
        // A non-empty "HOTF" array replaces the fallback entirely; an empty or absent one keeps
        // the 8 built-in tiers.
        if (leveling != null && leveling.get("HOTF") instanceof JsonArray arr && !arr.isEmpty()) {
            table = new long[arr.size()];
            for (int i = 0; i < table.length; i++) {
                table[i] = arr.get(i).getAsLong();
            }
        }
        hotfTable = table;

        // Attribute shards: the cost tables, the unconsumable list and the shard entries
        JsonObject shardsFile = read("constants/attribute_shards.json");
        Map<String, int[]> costs = new LinkedHashMap<>();
        List<Shard> sh = new ArrayList<>();
        if (shardsFile != null) {
            if (shardsFile.get("attribute_levelling") instanceof JsonObject lv) {
                for (String power : lv.keySet()) {
                    if (lv.get(power) instanceof JsonArray c) {
                        int[] arr = new int[c.size()];
                        for (int i = 0; i < arr.length; i++) {
                            arr[i] = c.get(i).getAsInt();
                        }
                        // Keys are upper-cased so that costs() can look them up in upper case:
                        // "legendary" is stored as "LEGENDARY".
                        costs.put(power.toUpperCase(Locale.ROOT), arr);
                    }
                }
            }
            Set<String> unconsumable = new HashSet<>();
            if (shardsFile.get("unconsumable_attributes") instanceof JsonArray un) {
                for (com.google.gson.JsonElement u : un) {
                    // These entries are matched against each shard's bazaarName, not against its
                    // internal name.
                    unconsumable.add(u.getAsString());
                }
            }
            if (shardsFile.get("attributes") instanceof JsonArray attrs) {
                Set<String> seen = new HashSet<>();
                for (com.google.gson.JsonElement el : attrs) {
                    if (!(el instanceof JsonObject a)) {
                        continue;
                    }
                    String internal = string(a, "internalName");
                    // "ATTRIBUTE_SHARD_FOO;2" gives the stack id "foo"; an entry whose id is
                    // empty, or repeats an earlier one, is dropped.
                    String stack = stackId(internal);
                    if (stack.isEmpty() || !seen.add(stack)) {
                        continue;                   // the first entry per stack id wins
                    }
                    String bazaar = string(a, "bazaarName");
                    List<String> family = new ArrayList<>();
                    if (a.get("family") instanceof JsonArray f) {
                        for (com.google.gson.JsonElement m : f) {
                            family.add(m.getAsString());
                        }
                    }
                    String display = string(a, "displayName");
                    String ability = string(a, "abilityName");
                    // The display name falls back to pretty(stack id) plus " Shard", and the
                    // ability to pretty(stack id). Rarity is upper-cased to match RARITIES.
                    sh.add(new Shard(stack, (display.isEmpty() ? pretty(stack) : display) + " Shard",
                            ability.isEmpty() ? pretty(stack) : ability,
                            string(a, "rarity").toUpperCase(Locale.ROOT),
                            internal, bazaar, string(a, "alignment"), List.copyOf(family),
                            description(internal, ability),
                            unconsumable.contains(bazaar)));
                }
            }
        }
        shardCosts = costs;
        shards = List.copyOf(sh);

        // The critters of the bestiary's safari biomes ("_biome" stripped from the biome keys)
        JsonObject bestiary = read("constants/bestiary.json");
        List<Critter> c = new ArrayList<>();
        if (bestiary != null && bestiary.get("safari") instanceof JsonObject biomes) {
            for (var bm : biomes.entrySet()) {
                if (!(bm.getValue() instanceof JsonObject biome) || !(biome.get("mobs") instanceof JsonArray mobs)) {
                    continue;
                }
                // Every "_biome" in the key is removed, so "forest_biome" becomes "forest".
                String biomeName = bm.getKey().replace("_biome", "");
                for (com.google.gson.JsonElement el : mobs) {
                    if (!(el instanceof JsonObject mob)) {
                        continue;
                    }
                    // stripFormatting may return null, which is treated as an empty name. A
                    // critter with no texture gets a plain skeleton skull instead of a custom
                    // head.
                    String name = ChatFormatting.stripFormatting(string(mob, "name"));
                    String skin = string(mob, "texture");
                    c.add(new Critter(key(name == null ? "" : name), name == null ? "" : name, biomeName,
                            skin.isEmpty() ? new ItemStack(Items.SKELETON_SKULL) : FIcons.skull(skin)));
                }
            }
        }
        critters = List.copyOf(c);

        // The forest and safari essence shops
        JsonObject shops = read("constants/essenceshops.json");
        // Each shop list is empty when the file or its island key is absent.
        forestShop = shop(shops, "ESSENCE_FOREST");
        safariShop = shop(shops, "ESSENCE_SAFARI");
    }

    /**
     * Never blocks: it may return null before the first read, or the previous snapshot while a
     * re-read runs. Callers pick up the new data on a later call.
     */
    static @Nullable ForagingRepo get() {
        ForagingRepo repo = instance;
        if (!loading && NeuRepoManager.isLoaded() && readGeneration != NeuRepoManager.generation()) {
            loading = true;
            CompletableFuture.runAsync(() -> {
                try {
                    read();
                } finally {
                    loading = false;
                }
            });
        }
        return repo;
    }

    /**
     * Reads on the caller's thread when the generation changed, unless a background read is in
     * flight; in that case it returns whatever instance exists now.
     */
    static @Nullable ForagingRepo loadNow() {
        if (!loading && NeuRepoManager.isLoaded() && readGeneration != NeuRepoManager.generation()) {
            read();
        }
        return instance;
    }

    /** The repo generation last read; a different value triggers a re-read. */
    private static volatile int readGeneration = Integer.MIN_VALUE;

    /**
     * Synchronized so that concurrent readers build one snapshot at a time; the generation recheck
     * lets a second caller return without rebuilding.
     */
    private static synchronized void read() {
        int gen = NeuRepoManager.generation();
        if (readGeneration == gen) {
            return;
        }
        try {
            instance = new ForagingRepo();
            failed = false;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the Foraging data of the NEU repo", e);
            // readGeneration is still updated below after a failure, so a broken generation is not
            // retried until the repo changes.
            failed = instance == null;      // the already-visible tree stays up when only the re-read failed
        }
        readGeneration = gen;
    }

    static boolean failed() {
        return failed;
    }

    /** The cost table for a key, falling back to "COMMON", else empty. */
    int[] costs(String powder) {
        // An exact key comes first, then the "COMMON" table, then an empty array: costs("FOO")
        // with no FOO entry returns the COMMON table.
        int[] v = shardCosts.get(powder);
        return v != null ? v : shardCosts.getOrDefault("COMMON", new int[0]);
    }

    /** Empty text is null; "(...)" parses to an expression; anything else stays its string. */
    private static @Nullable Object parseOrSymbol(String text) {
        if (text.isEmpty()) {
            return null;
        }
        // "(a+b)" is parsed by HotfExpr, while "FOREST" stays the string "FOREST".
        return text.startsWith("(") ? HotfExpr.parse(text) : text;
    }

    private static List<ShopPerk> shop(@Nullable JsonObject shops, String islandKey) {
        List<ShopPerk> out = new ArrayList<>();
        if (shops != null && shops.get(islandKey) instanceof JsonObject island) {
            for (var e : island.entrySet()) {
                // Shop entries without a "costs" array are skipped; each remaining cost is read as
                // an int per level.
                if (!(e.getValue() instanceof JsonObject def) || !(def.get("costs") instanceof JsonArray costs)) {
                    continue;
                }
                int[] arr = new int[costs.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = costs.get(i).getAsInt();
                }
                String name = string(def, "name");
                out.add(new ShopPerk(e.getKey(), name.isEmpty() ? pretty(e.getKey()) : name, arr));
            }
        }
        return List.copyOf(out);
    }

    /** The shard description from the item's repo lore — a leading ability-name line dropped, at most 8 lines, cut at the syphon/ID info. */
    private static List<String> description(String internal, String ability) {
        // An empty internal name or an item without lore gives an empty description.
        NEUItem item = internal.isEmpty() ? null : NeuRepoManager.getItemByNeuId(internal);
        if (item == null || item.getLore() == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        List<String> lore = item.getLore();
        int start = 0;
        if (!lore.isEmpty()) {
            // The first line is dropped when, once stripped of formatting, it starts with the
            // ability name (case-insensitive).
            String first = ChatFormatting.stripFormatting(lore.getFirst());
            if (first != null && !ability.isEmpty()
                    && first.toLowerCase(Locale.ROOT).startsWith(ability.toLowerCase(Locale.ROOT))) {
                start = 1;
            }
        }
        // Blank lines before any text are skipped, and a blank line after text ends the
        // description. The kept lines keep their formatting codes, since the unstripped lore line
        // is added.
        for (int i = start; i < lore.size() && out.size() < 8; i++) {
            String stripped = ChatFormatting.stripFormatting(lore.get(i));
            if (stripped == null || stripped.isBlank()) {
                if (!out.isEmpty()) {
                    break;
                }
                continue;
            }
            if (stripped.startsWith("You can Syphon") || stripped.endsWith(" SHARD")
                    || stripped.contains("SHARD (ID")) {
                break;
            }
            out.add(lore.get(i));
        }
        return List.copyOf(out);
    }

    /** Drops the "ATTRIBUTE_SHARD_" prefix and anything from ';' on, lower-cased. */
    static String stackId(String raw) {
        String s = raw;
        // "ATTRIBUTE_SHARD_FOO;3" becomes "foo"; a name without the prefix or ';' is only
        // lower-cased.
        if (s.startsWith("ATTRIBUTE_SHARD_")) {
            s = s.substring("ATTRIBUTE_SHARD_".length());
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    static String key(String name) {
        // Lower-cases, drops a trailing "_<digits>", then removes every character that is not a
        // letter or digit: "Mossy_Frog_2" becomes "mossyfrog".
        return name.toLowerCase(Locale.ROOT).replaceAll("_\\d+$", "").replaceAll("[^a-z0-9]", "");
    }

    /** The displayName builder: "whisperweave" → "Whisperweave", "camouflage_i" → "Camouflage I", "son_of_terror" → "Son Of Terror". */
    static String pretty(String id) {
        StringBuilder sb = new StringBuilder();
        // '-' is treated like '_', and empty pieces are skipped, so "a__b" becomes "A B" and ""
        // becomes "".
        for (String word : id.toLowerCase(Locale.ROOT).replace('-', '_').split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** A NEU-repo json file through the shared manager, null when missing or unreadable. */
    private static @Nullable JsonObject read(String path) {
        // A missing file, unreadable content or a top level that is not an object all give null.
        try {
            NEURepoFile file = NeuRepoManager.file(path);
            if (file == null) {
                return null;
            }
            try (BufferedReader in = Files.newBufferedReader(file.getFsPath())) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        // A missing key or a non-primitive value gives "", which callers test with isEmpty() to
        // pick a fallback.
        return o.get(key) instanceof JsonElement el && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    private static double number(JsonObject o, String key) {
        // A missing key, a non-primitive value or a non-numeric string (which throws) all give 0.
        try {
            return o.get(key) instanceof JsonElement el && el.isJsonPrimitive() ? el.getAsDouble() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
