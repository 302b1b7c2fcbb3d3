package dev.altevo.skyme.features.misc.profileviewer.modern.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Static data for the Chocolate Factory and Hoppity's Hunt views.
 *
 *  - Hitman slot costs, prestige chocolate thresholds and max prestige are hardcoded constants.
 *  - The Hoppity rabbit roster by rarity is read from the NEU repo's raw
 *    {@code constants/hoppity.json} when the repo is loaded; the hardcoded factions below are
 *    the fallback.
 */
final class ChocolateData
{
    private ChocolateData() {}

    /** Chocolate thresholds by prestige level. */
    static final Map<Integer, Long> PRESTIGE_CHOCOLATE = Map.of(
            2, 150_000_000L, 3, 1_000_000_000L, 4, 4_000_000_000L,
            5, 10_000_000_000L, 6, 30_000_000_000L);

    /**
     * This equals the highest key in PRESTIGE_CHOCOLATE, and prestige 1 has no threshold.
     */
    static final int MAX_PRESTIGE = 6;

    /** Hitman slot costs, in slot order: 1000 .. 32000000. */
    static final long[] HITMAN_SLOT_COST = {
            1_000L, 10_000L, 100_000L, 200_000L, 400_000L, 600_000L, 800_000L, 1_000_000L,
            1_500_000L, 2_000_000L, 3_000_000L, 4_000_000L, 5_000_000L, 6_000_000L, 7_000_000L,
            8_500_000L, 10_000_000L, 12_000_000L, 14_000_000L, 16_000_000L, 18_000_000L,
            20_000_000L, 22_000_000L, 24_000_000L, 26_000_000L, 28_000_000L, 30_000_000L,
            32_000_000L
    };

    /**
     * This order drives the rarity lookup when the repo roster is built.
     */
    static final List<String> RARITIES = List.of(
            "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE");

    // --- the factions and their rabbits, by rarity ---

    record Faction(String id, String name, Map<String, List<String>> rabbits)
    {
        int size()
        {
            // Each hardcoded faction has 5 + 4 + 3 + 2 + 1 = 15 rabbits.
            return rabbits.values().stream().mapToInt(List::size).sum();
        }

        int found(Map<String, Integer> rabbitCounts)
        {
            int f = 0;
            for (List<String> rabs : rabbits.values())
                for (String r : rabs)
                    if (rabbitCounts.getOrDefault(r, 0) > 0) f++;
            return f;
        }

        /** The faction's legendary rabbit id ("" when unknown). */
        String legendary()
        {
            List<String> l = rabbits.get("LEGENDARY");
            return l == null || l.isEmpty() ? "" : l.getFirst();
        }
    }

    static final List<Faction> FACTIONS = List.of(
            faction("city", "City",
                    List.of("peon", "speedy", "cobble", "alley", "subway"),
                    List.of("skyrise", "traffic", "tunnel", "graffiti"),
                    List.of("taxi", "shortcut", "walker"),
                    List.of("minister", "neon"), "mayor"),
            faction("mountain", "Mountain",
                    List.of("granite", "mistral", "chasm", "timber", "glacier"),
                    List.of("canyon", "icefur", "valley", "scree"),
                    List.of("eagle", "tundra", "crag"),
                    List.of("avalanche", "summit"), "horizon"),
            faction("country", "Country",
                    List.of("hazel", "daisy", "root", "twigy", "haybale"),
                    List.of("moss", "marigold", "nectar", "clover"),
                    List.of("silo", "iris", "aster"),
                    List.of("lavender", "juniper"), "rosebud"),
            faction("beach", "Beach",
                    List.of("tan", "palm", "splash", "seashell", "sandy"),
                    List.of("seabun", "lagoon", "mocktail", "anchor"),
                    List.of("coconut", "starfish", "oasis"),
                    List.of("dune", "surf"), "sunset")
    );

    /** A fancy employee: {@code {id, name, rarity, boostPerLevel, head}}. */
    record Employee(String id, String name, String rarity, int perLevel, ItemStack head) {}

    /**
     * Skull stacks are built once, at class initialisation.
     */
    static final List<Employee> EMPLOYEES = List.of(
            employee("rabbit_bro", "Rabbit Bro", "COMMON", 1,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzI4NzkzNGJkZDlkZjI3MDViMjUxYmI5OTdlMDI5YjE4YzFlOTRkZjEyOTkyYjgxMDdlNzQ0OTdiMjA1Y2E3ZTgifX19"),
            employee("rabbit_cousin", "Rabbit Cousin", "UNCOMMON", 2,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2E5ODI4MjVjMDFiNjU4ZjM0OGEwOTliNDU3OTAyOWExODBkMmU0MTUxODM5NTFiMmU2ZTVlMjcyNTdkZjQyNTQifX19"),
            employee("rabbit_sis", "Rabbit Sis", "RARE", 3,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2ZkMDc2ZTBlM2Q0MDcyZDBmZmZlZTBhODdhNWQ3MjZmYzM0YjJiY2VjMzhjMjY0ZmI5YjY3ODcxYThlYWQ2MzMifX19"),
            employee("rabbit_father", "Rabbit Daddy", "EPIC", 4,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzU3Y2FiMGMzNGQ3ZGRjZjcyZGI1NmZmMzZmMjg4M2Y1NTRjZmY3NmViNWQzYjNlMDU2MjMzODAzNmM5NzYwNDMifX19"),
            employee("rabbit_grandma", "Rabbit Granny", "LEGENDARY", 5,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2Q2ZWIyZDg1ZWU4ZTNhZjFjMmVjOTM0YmViNzBhMzljNWU3NjZiMjNiZGFiNjMyMTBiZDJhYWNkNzNjYmJmYzgifX19"),
            employee("rabbit_uncle", "Rabbit Uncle", "MYTHIC", 6,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2E4NjUxNzY3MjNhMGI5ZWUyOTE2MTgwYTU1YTA0Y2NjYjc3MDRhZDFmMzFmZGYzZTlkODljNzk4ZjY4MDJlNmIifX19"),
            employee("rabbit_dog", "Rabbit Dog", "DIVINE", 7,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzM1Y2E5OGJlZGUzODY1ZGQxMjA1ZTRkMDkxMDM2Y2Q5ZGMzNjc5MWI4M2VhNGUwZmY0YTk5YWQ2MWI3MWU4OTgifX19"));

    // --- the repo-driven rabbit roster (rarity -> rabbits) ---

    /** Lazily-parsed repo roster: rarity (RARITIES order) -> rabbit ids. */
    private static volatile @Nullable Map<String, List<String>> hoppity;
    private static volatile int hoppityGeneration = -1;

    /**
     * The repo's rarity -> rabbits map, or {@code null} when the repo or its file is absent
     * (callers then fall back to the hardcoded roster). Re-read when the repo reloads.
     */
    static @Nullable Map<String, List<String>> hoppity()
    {
        // The volatile field is read once into a local so the null check and the return see the
        // same map. The roster is reused only while the repo generation it was built under is
        // still current.
        Map<String, List<String>> cached = hoppity;
        int gen = NeuRepoManager.generation();
        if (cached != null && hoppityGeneration == gen) return cached;
        // Returns null without recording a generation, so the next call tries again once the repo
        // has loaded.
        if (!NeuRepoManager.isLoaded()) return null;
        try
        {
            NEURepoFile file = NeuRepoManager.file("constants/hoppity.json");
            // A missing file is not cached either; each call looks it up again until it appears.
            if (file == null) return null;
            JsonObject root;
            try (BufferedReader reader = Files.newBufferedReader(file.getFsPath()))
            {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // nested under a "hoppity" envelope in the raw file; tolerate a flat file too
            JsonObject all = root.get("hoppity") instanceof JsonObject h ? h : root;
            Map<String, List<String>> out = new LinkedHashMap<>();
            // Without a "rarities" object the result is an empty map rather than null, so rarityOf
            // still falls through to the hardcoded factions.
            JsonObject rarities = all.get("rarities") instanceof JsonObject r ? r : null;
            if (rarities != null) for (String rarity : RARITIES)
            {
                List<String> ids = new ArrayList<>();
                // The file keys rarities in lowercase. Ids are lowercased to match the keys
                // ownedRabbits produces, and non-primitive array entries are skipped.
                if (rarities.get(rarity.toLowerCase(Locale.ROOT)) instanceof JsonObject rb
                        && rb.get("rabbits") != null && rb.get("rabbits").isJsonArray())
                    for (JsonElement el : rb.getAsJsonArray("rabbits"))
                        if (el.isJsonPrimitive()) ids.add(el.getAsString().toLowerCase(Locale.ROOT));
                // Every rarity gets an entry, even an empty list, so a rarity absent from the file
                // maps to no rabbits instead of being missing.
                out.put(rarity, List.copyOf(ids));
            }
            hoppity = Map.copyOf(out);
        }
        catch (Exception ignored)
        {
            // a malformed file leaves an empty roster, so lookups fall back to hardcoded data
            hoppity = Map.of();
        }
        // The generation is recorded even after a parse failure, so a malformed file is not
        // re-read until the repo generation changes.
        hoppityGeneration = gen;
        return hoppity;
    }

    /**
     * The rabbit's rarity, preferring the repo roster and falling back to the hardcoded one.
     * Empty string when the id is unknown.
     */
    static String rarityOf(String rabbit)
    {
        Map<String, List<String>> grabbed = hoppity();
        // The repo roster wins over the hardcoded one. An empty roster finds nothing and falls
        // through.
        if (grabbed != null) for (Map.Entry<String, List<String>> e : grabbed.entrySet())
            if (e.getValue().contains(rabbit)) return e.getKey();
        // The hardcoded roster holds only COMMON to LEGENDARY, so MYTHIC and DIVINE rabbits
        // resolve only through the repo.
        for (Faction f : FACTIONS)
            for (Map.Entry<String, List<String>> e : f.rabbits().entrySet())
                if (e.getValue().contains(rabbit)) return e.getKey();
        return "";
    }

    // --- shared lookups ---

    /** The faction containing this rabbit, or null when none does. */
    static @Nullable Faction factionOf(String rabbit)
    {
        // Uses only the hardcoded factions, and the match is case-sensitive, so the rabbit id must
        // be lowercase.
        for (Faction f : FACTIONS)
            for (List<String> rabs : f.rabbits().values())
                if (rabs.contains(rabbit)) return f;
        return null;
    }

    static @Nullable Faction faction(String id)
    {
        // Unlike factionOf, the id match here ignores case.
        for (Faction f : FACTIONS) if (f.id().equalsIgnoreCase(id)) return f;
        return null;
    }

    // --- presentation ---

    /** The ARGB text color of a rarity. */
    static int rarityColor(String rarity)
    {
        // The rarity must not be null, because a switch on a null String throws. Unknown rarities
        // render white.
        return switch (rarity)
        {
            case "COMMON" -> 0xFFFFFFFF;
            case "UNCOMMON" -> 0xFF55FF55;
            case "RARE" -> 0xFF5555FF;
            case "EPIC" -> 0xFFAA00AA;
            case "LEGENDARY" -> 0xFFFFAA00;
            case "MYTHIC" -> 0xFFFF55FF;
            case "DIVINE" -> 0xFF55FFFF;
            default -> 0xFFFFFFFF;
        };
    }

    /** The chat-format color of a rarity. */
    static ChatFormatting rarityFormat(String rarity)
    {
        return switch (rarity)
        {
            case "COMMON" -> ChatFormatting.WHITE;
            case "UNCOMMON" -> ChatFormatting.GREEN;
            case "RARE" -> ChatFormatting.BLUE;
            case "EPIC" -> ChatFormatting.DARK_PURPLE;
            case "LEGENDARY" -> ChatFormatting.GOLD;
            case "MYTHIC" -> ChatFormatting.LIGHT_PURPLE;
            case "DIVINE" -> ChatFormatting.AQUA;
            default -> ChatFormatting.WHITE;
        };
    }

    /** The fancy-employee level colors. */
    static int employeeLevelColor(int level)
    {
        // Thresholds are tested from the highest down, so the first match wins. For example, level
        // 180 gets 0xFFFFAA00, level 9 stays white.
        if (level >= 220) return 0xFF55FFFF;
        if (level >= 200) return 0xFFFF55FF;
        if (level >= 175) return 0xFFFFAA00;
        if (level >= 125) return 0xFFAA00AA;
        if (level >= 75) return 0xFF5555FF;
        if (level >= 10) return 0xFF55FF55;
        return 0xFFFFFFFF;
    }

    /**
     * The current SkyBlock year: one SkyBlock year lasts 124 real hours, counted from the
     * SkyBlock epoch.
     */
    static int currentSkyBlockYear()
    {
        // 124 h × 3600 s × 1000 = 446,400,000 ms per year.
        final long skyblockYearMillis = 124L * 60L * 60L * 1000L;
        final long skyblockStartTimestamp = 1560275700000L;
        // The +1 makes the first SkyBlock year year 1, not year 0.
        return (int) ((System.currentTimeMillis() - skyblockStartTimestamp) / skyblockYearMillis) + 1;
    }

    /**
     * A stamp that changes when the NEU repo or its item stacks reload, so the stack cache
     * below is cleared on reload.
     */
    static long repoStamp()
    {
        // The repo generation goes in the high 32 bits and the item-stack generation in the low
        // 32. The mask stops a negative int from sign-extending over the high half. Generations 3
        // and 5 give 0x0000000300000005.
        return ((long) NeuRepoManager.generation()) << 32
                | (NeuItemStacks.generation() & 0xFFFFFFFFL);
    }

    /**
     * A lazily-resolved item stack by NEU id, cached under the {@link #repoStamp stamp} and
     * falling back to {@code fallback} while the repo has no stack for it.
     */
    static Supplier<ItemStack> neu(String id, Item fallback)
    {
        // The fallback stack is built once per supplier, and that same instance is returned on
        // every miss.
        ItemStack fallbackStack = new ItemStack(fallback);
        return () ->
        {
            long stamp = repoStamp();
            // A changed stamp drops every cached stack, so the suppliers re-resolve after either
            // reload.
            if (stamp != stacksStamp)
            {
                STACKS.clear();
                stacksStamp = stamp;
            }
            ItemStack cached = STACKS.get(id);
            if (cached != null) return cached;
            ItemStack neuStack = NeuItemStacks.getItemStack(id);
            // Missing or empty stacks are not cached, so a stack that shows up later is picked up
            // on the next call.
            if (neuStack == null || neuStack.isEmpty()) return fallbackStack;
            STACKS.put(id, neuStack);
            return neuStack;
        };
    }

    /** The rabbit's {@code FACTION_RABBIT_<NAME>} repo head. */
    static Supplier<ItemStack> rabbitHead(String rabbit, Item fallback)
    {
        return neu("FACTION_RABBIT_" + rabbit.toUpperCase(Locale.ROOT), fallback);
    }

    /**
     * This cache is shared by all suppliers and keyed by NEU id alone. Two suppliers with the same
     * id share one repo stack whatever their fallbacks are.
     */
    private static final Map<String, ItemStack> STACKS = new ConcurrentHashMap<>();
    private static volatile long stacksStamp = -1;

    /**
     * The LinkedHashMap keeps rarities in COMMON..LEGENDARY order. LEGENDARY always holds exactly
     * one id, which Faction.legendary returns.
     */
    private static Faction faction(String id, String name, List<String> common, List<String> uncommon,
                                   List<String> rare, List<String> epic, String legendary)
    {
        Map<String, List<String>> r = new LinkedHashMap<>();
        r.put("COMMON", common);
        r.put("UNCOMMON", uncommon);
        r.put("RARE", rare);
        r.put("EPIC", epic);
        r.put("LEGENDARY", List.of(legendary));
        return new Faction(id, name, r);
    }

    private static Employee employee(String id, String name, String rarity, int perLevel, String texture)
    {
        return new Employee(id, name, rarity, perLevel, ProfileViewerUtils.createSkull(texture));
    }

    /**
     * The rabbit counts in a Hoppity's Collection object: every positive numeric key except
     * {@code collected_eggs}, {@code collected_locations}, {@code selected_faction} and
     * {@code faction_level}, lowercased to match the repo's rabbit ids.
     */
    static Map<String, Integer> ownedRabbits(@Nullable JsonObject hoppity)
    {
        Map<String, Integer> out = new HashMap<>();
        if (hoppity == null) return out;
        for (String key : hoppity.keySet())
        {
            // These keys hold numeric counters that are not rabbits, so they are skipped.
            if (key.equals("collected_eggs") || key.equals("collected_locations")
                    || key.equals("selected_faction") || key.equals("faction_level")) continue;
            JsonElement el = hoppity.get(key);
            if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) continue;
            // Doubles are rounded and negatives clamp to 0, then get dropped. A value of 2.6
            // counts as 3.
            int n = (int) Math.max(0L, Math.round(el.getAsDouble()));
            // Keys that differ only in case are summed: "Peon": 1 and "peon": 2 give peon = 3.
            if (n > 0) out.merge(key.toLowerCase(Locale.ROOT), n, Integer::sum);
        }
        return out;
    }
}
