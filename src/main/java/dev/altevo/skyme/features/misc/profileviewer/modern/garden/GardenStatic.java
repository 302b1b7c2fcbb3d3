/*
 * Holds the fixed garden tables that the garden stat rows read, and the small helpers that turn
 * repo ids into item stacks, names and colours. Crop, chip, pest and visitor lookups all accept
 * loosely formatted ids and normalise them by case and separators before matching. Visitor heads
 * are cached, and the cache is dropped whenever either repo generation counter moves. Repo JSON is
 * read from disk on every call to repoJson, and every failure comes back as null rather than an
 * exception.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Shared garden data tables and helpers for the modern garden stat rows. */
final class GardenStatic {

    /**
     * Only static members, so the constructor is private and no instances exist.
     */
    private GardenStatic() {}

    /** A cultivatable crop: API id, data crop key, display name, repo/item id, fallback icon, pest and turbo keys. */
    record Crop(String api, String key, String name, String iconId, Item fallback, int pbIncrement, double weight, String pest, String turbo) {
        /**
         * Uses the repo stack for iconId when it exists and is non-empty, and otherwise the
         * vanilla fallback item; see item below.
         */
        ItemStack icon() { return item(this.iconId, this.fallback); }

        /**
         * Compares upper-cased input against api, key and iconId, plus a few legacy aliases. For
         * example "ink_sack-3" becomes "INK_SACK-3", which equals Cocoa's iconId, and
         * "double_plant" reaches Sunflower. A null input never matches.
         */
        boolean matches(@Nullable final String value) {
            if (value == null) {
                return false;
            }
            final String raw = value.toUpperCase(Locale.ROOT);
            return raw.equals(this.api) || raw.equals(this.key) || raw.equals(this.iconId)
                    || (this.key.equals("SUNFLOWER") && (raw.equals("SUNFLOWER") || raw.equals("DOUBLE_PLANT")))
                    || (this.key.equals("MUSHROOM") && raw.equals("RED_MUSHROOM"))
                    || (this.key.equals("COCOA_BEANS") && (raw.equals("INK_SACK-3") || raw.equals("COCOA")))
                    || ((this.key.equals("CARROT") || this.key.equals("POTATO")) && raw.equals(this.key));
        }
    }

    /**
     * List order matters: crop returns the first entry that matches and cropIndex reports
     * positions in this list, so reordering changes indices that callers may store. The pest and
     * turbo strings use the same ids as the GARDEN_BESTIARY table.
     */
    static final List<Crop> CROPS = List.of(
            new Crop("WHEAT", "WHEAT", "Wheat", "WHEAT", Items.WHEAT, 100, 100_000D, "pest_fly_1", "turbo_wheat"),
            new Crop("CARROT_ITEM", "CARROT", "Carrot", "CARROT_ITEM", Items.CARROT, 300, 300_000D, "pest_cricket_1", "turbo_carrot"),
            new Crop("POTATO_ITEM", "POTATO", "Potato", "POTATO_ITEM", Items.POTATO, 300, 298_328.17D, "pest_locust_1", "turbo_potato"),
            new Crop("PUMPKIN", "PUMPKIN", "Pumpkin", "PUMPKIN", Items.PUMPKIN, 100, 99_236.12D, "pest_rat_1", "turbo_pumpkin"),
            new Crop("SUGAR_CANE", "SUGAR_CANE", "Sugar Cane", "SUGAR_CANE", Items.SUGAR_CANE, 200, 198_885.45D, "pest_mosquito_1", "turbo_cane"),
            new Crop("MELON", "MELON", "Melon", "MELON", Items.MELON_SLICE, 500, 488_435.88D, "pest_worm_1", "turbo_melon"),
            new Crop("CACTUS", "CACTUS", "Cactus", "CACTUS", Items.CACTUS, 200, 178_730.65D, "pest_mite_1", "turbo_cactus"),
            new Crop("INK_SACK:3", "COCOA_BEANS", "Cocoa Beans", "INK_SACK-3", Items.COCOA_BEANS, 300, 276_733.75D, "pest_moth_1", "turbo_coco"),
            new Crop("MUSHROOM_COLLECTION", "MUSHROOM", "Mushroom", "RED_MUSHROOM", Items.RED_MUSHROOM, 100, 90_944.27D, "pest_slug_1", "turbo_mushrooms"),
            new Crop("NETHER_STALK", "NETHER_WART", "Nether Wart", "NETHER_STALK", Items.NETHER_WART, 300, 248_606.81D, "pest_beetle_1", "turbo_warts"),
            new Crop("DOUBLE_PLANT", "SUNFLOWER", "Sunflower", "DOUBLE_PLANT", Items.SUNFLOWER, 200, 200_000D, "pest_dragonfly_1", "turbo_sunflower"),
            new Crop("MOONFLOWER", "MOONFLOWER", "Moonflower", "MOONFLOWER", Items.BLUE_ORCHID, 200, 200_000D, "pest_firefly_1", "turbo_moonflower"),
            new Crop("WILD_ROSE", "WILD_ROSE", "Wild Rose", "WILD_ROSE", Items.ROSE_BUSH, 200, 200_000D, "pest_praying_mantis_1", "turbo_rose"));

    /**
     * Linear scan in CROPS order; returns null for null or unrecognised input instead of throwing.
     */
    static @Nullable Crop crop(@Nullable final String value) {
        return CROPS.stream().filter(crop -> crop.matches(value)).findFirst().orElse(null);
    }

    /**
     * Yields -1 when nothing matches, otherwise the crop's position in CROPS.
     */
    static int cropIndex(@Nullable final String value) { final Crop crop = crop(value); return crop == null ? -1 : CROPS.indexOf(crop); }

    // ---- static repo/profile amounts ----------------------------------------------------
    static final long[] GARDEN_XP = {0, 70, 70, 140, 240, 600, 1_500, 2_000, 2_500, 3_000, 10_000, 10_000,
            10_000, 10_000, 10_000};
    /**
     * Same value as each of the last five GARDEN_XP entries.
     */
    static final long GARDEN_OVERFLOW_STEP = 10_000;
    static final long[] OFFERS_MILESTONES = {0, 1, 5, 10, 25, 50, 100, 150, 250, 500, 750, 1_000, 1_500, 2_000,
            3_000, 5_000};
    static final long[] UNIQUE_MILESTONES = {0, 1, 5, 10, 20, 30, 50, 75, 100, 150, 200, 300, 400, 500, 600, 700,
            800, 900, 1_000, 1_100, 1_200, 1_300, 1_400, 1_500, 1_600, 1_700, 1_800, 1_950, 2_100, 2_300, 2_500};
    /**
     * Nine ascending amounts, one per array position.
     */
    static final long[] CROP_UPGRADE_COPPER = {5, 10, 20, 50, 100, 500, 1_000, 2_000, 4_000};
    /**
     * Nineteen ascending per-step amounts, summed by chipSowdust.
     */
    static final long[] CHIP_SOWDUST = {100_000, 200_000, 300_000, 400_000, 550_000, 700_000, 850_000, 1_000_000,
            1_150_000, 1_300_000, 1_450_000, 1_600_000, 1_750_000, 1_900_000, 2_050_000, 2_200_000, 2_350_000,
            2_500_000, 2_650_000};

    /**
     * Fifteen two-int rows, one for each step up to ANITA_FORTUNE_MAX.
     */
    static final int[][] ANITA_FORTUNE_COST = {
            {1, 0}, {1, 50}, {1, 50}, {2, 100}, {2, 100}, {3, 150}, {3, 150}, {4, 200},
            {4, 200}, {5, 250}, {6, 300}, {7, 350}, {8, 400}, {9, 450}, {10, 1000}};
    static final int ANITA_FORTUNE_MAX = 15;
    static final int LEVEL_CAP_MAX = 10;
    static final int MAX_LARVA = 5;
    static final int MAX_PLOTS = 24;
    static final int COMPOSTER_MAX = 25;
    static final int GREENHOUSE_SPACES = 100;
    static final int GREENHOUSE_FREE_SPACES = 12;
    /**
     * Each row is {normalised key, display name, repo item id}; the first column is in the form
     * chipKey produces.
     */
    static final String[][] CHIPS = {
            {"sowledge", "Sowledge", "SOWLEDGE_GARDEN_CHIP"},
            {"rarefinder", "Rarefinder", "RAREFINDER_GARDEN_CHIP"},
            {"hypercharge", "Hypercharge", "HYPERCHARGE_GARDEN_CHIP"},
            {"quickdraw", "Quickdraw", "QUICKDRAW_GARDEN_CHIP"},
            {"vermin_vaporizer", "Vermin Vaporizer", "VERMIN_VAPORIZER_GARDEN_CHIP"},
            {"mechamind", "Mechamind", "MECHAMIND_GARDEN_CHIP"},
            {"cropshot", "Cropshot", "CROPSHOT_GARDEN_CHIP"},
            {"overdrive", "Overdrive", "OVERDRIVE_GARDEN_CHIP"},
            {"synthesis", "Synthesis", "SYNTHESIS_GARDEN_CHIP"},
            {"evergreen", "Evergreen", "EVERGREEN_GARDEN_CHIP"}};

    /**
     * Lower-cases, strips "garden_chip", collapses a doubled underscore and trims edge
     * underscores, so "VERMIN_VAPORIZER_GARDEN_CHIP" becomes "vermin_vaporizer". Two spellings
     * without the final r or without underscores are then folded onto that key. A null key throws.
     */
    static String chipKey(String key) {
        key = key.toLowerCase(Locale.ROOT).replace("garden_chip", "").replace("__", "_")
                .replaceAll("^_+|_+$", "");
        return key.equals("vermin_vaporize") || key.equals("verminvaporizer") ? "vermin_vaporizer" : key;
    }

    /**
     * Sums the first level - 1 entries, clamped to 0 and to the table length. Level 1 or below
     * gives 0, and level 3 gives 100,000 + 200,000 = 300,000.
     */
    static long chipSowdust(final int level) {
        long value = 0;
        for (int i = 0; i < Math.min(Math.max(0, level - 1), CHIP_SOWDUST.length); i++) {
            value += CHIP_SOWDUST[i];
        }
        return value;
    }

    /**
     * Passing length + 1 makes the loop cover all nineteen entries, giving the full total.
     */
    static long chipSowdustMax() { return chipSowdust(CHIP_SOWDUST.length + 1); }

    /**
     * Opaque ARGB by band: 0 or less is red, 1–10 blue, 11–15 purple, and anything higher gold.
     */
    static int chipColor(final int level) {
        return level <= 0 ? 0xFFFF5555 : level <= 10 ? 0xFF5555FF : level <= 15 ? 0xFFAA00AA : 0xFFFFAA00;
    }

    /**
     * Keys are lower case because visitorHead looks them up with the lower-cased id. Map.ofEntries
     * rejects duplicate keys at class load, so each alias may appear only once here.
     */
    private static final Map<String, String> VISITOR_NPC = Map.ofEntries(
            Map.entry("jerry", "ST_JERRY_NPC"), Map.entry("st_jerry", "ST_JERRY_NPC"),
            Map.entry("lumberjack", "LUMBER_JACK_NPC"), Map.entry("tia", "TIA_THE_FAIRY_NPC"),
            Map.entry("madame_eleanor", "MADAME_ELEANOR_Q_GOLDSWORTH_III_NPC"),
            Map.entry("seraphine", "CLERK_SERAPHINE_NPC"), Map.entry("fire_guy", "DIRT_GUY_NPC"),
            Map.entry("dirt_guy", "DIRT_GUY_NPC"), Map.entry("scardius", "SCOUT_SCARDIUS_NPC"),
            Map.entry("tyashoi", "TYASHOI_ALCHEMIST_NPC"), Map.entry("pearl", "PEARL_DEALER_NPC"),
            Map.entry("wilson", "EMISSARY_WILSON_NPC"),
            Map.entry("royal_resident_neighbour", "ROYAL_RESIDENT_NEIGHBOR_NPC"),
            Map.entry("royal_resident_peasant", "ROYAL_RESIDENT_NPC"),
            Map.entry("royal_resident_reward", "ROYAL_RESIDENT_SNOOTY_NPC"),
            Map.entry("dulin_tunnels", "DULIN_NPC"), Map.entry("vargul_garden", "VARGUL_NPC"),
            Map.entry("mayor_aatrox", "AATROX_MAYOR_MONSTER"), Map.entry("mayor_cole", "COLE_MAYOR_MONSTER"),
            Map.entry("mayor_diana", "DIANA_MAYOR_MONSTER"), Map.entry("mayor_diaz", "DIAZ_MAYOR_MONSTER"),
            Map.entry("mayor_finnegan", "FINNEGAN_MAYOR_MONSTER"), Map.entry("mayor_foxy", "FOXY_MAYOR_MONSTER"),
            Map.entry("mayor_marina", "MARINA_MAYOR_MONSTER"), Map.entry("mayor_paul", "PAUL_MAYOR_MONSTER"),
            Map.entry("dante_goon", "DANTE_SPECIAL_MAYOR_MONSTER"),
            Map.entry("mage_alchemist", "ALCHEMAGE_NPC"), Map.entry("wolf_shaman", "OLD_SHAMAN_NYKO_NPC"));
    /**
     * Skin textures used only when neither repo lookup in visitorHead yields a stack; keys are
     * lower-cased visitor ids.
     */
    private static final Map<String, String> VISITOR_SKINS = Map.of(
            "jacob", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2I4YmIxYjQ4ZjRiYWJjNjdjZTM5NTQ3MjA4ZmRiZWQ3MjJjYTU5OGNkZjMwNjgxZTM2N2M2MjQ3Y2FiMTkxOCJ9fX0=",
            "anita", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNGQ0ZTlkMmE4Yzg4ZDBlZmQ3NTBlODUyNzMyYmEwNWZhM2YzMDJlMjA0ZTJiZGM4OGRhZDYwNWUyNTU3ZTJhNiJ9fX0=",
            "carrot_king_avatar", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzgzNjQxNDM0YzE5ZGFmNGEwYjMzYWQxN2YxNzFiYTZiNzA0MzA2YTdmMTQzZWM0M2JhNWYxOWJmN2E0NGYxOCJ9fX0=",
            "maeve", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmEzY2RjY2M5MjJiNjcwNjcwN2ZhYzdkY2UzNDM3NzNiZWM3N2RhMTg1MDkwYmM4NDJlYzU0MTVmNzIzYzVkMyJ9fX0=",
            "pest_wrangler", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDc3ODQ1NzA1MDU1ZDdkZmQ0ZmEyZWQzODkxNjI4ZDMwMmFlODVjMTE4N2U0ZGZhMTk3ZjI0ZTc3NzkwMTZkOCJ9fX0=",
            "ravenous_rhino", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmM0ZGZmYTlkYzFlNzRhYmY0OTZmNzU4MDgzMDQ1OTAxNTU0MDgxYWE1MTQ3NjNlNTYzZDY3ZjkwYmQxNDM4MiJ9fX0=",
            "romero", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjMzNTFmMjJmNjNiNDNmNDBmYThlMjhkZWY2NmI3M2IxN2JhMjY1NzczZmU5OTgwOTcxZGEyZjE1MTUwMzJkOSJ9fX0=",
            "trinity", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTg0MWExNmE1YmQ0YTY0NmNlZGI0YjU0Mzc3MjMyMjZjN2NmOWY4NjY5ZTU1ODc3M2ZhZTBhOTQ1MmM5NGQ5MCJ9fX0=",
            "vinyl_collector", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGE3ZWYzYWU1MDFkZmFkZmExZTY4NTFlNGQyODA0Yzc4YmM1ZTVkZDQ3ZjViMjkxYTMxYzc0MmVhNGY2NmUwMiJ9fX0=");
    /**
     * Keyed by lower-cased visitor id, and only valid for the repo stamp held in headsStamp.
     */
    private static final Map<String, ItemStack> HEADS = new ConcurrentHashMap<>();
    /**
     * Starts at -1 so the first visitorHead call always resets the cache.
     */
    private static volatile long headsStamp = -1L;

    /**
     * Packs the repo manager generation into the high 32 bits and the item stack generation into
     * the low 32 bits. The mask stops a negative low value from spilling into the high half. For
     * example, generations 3 and 5 give 0x0000000300000005, so a change in either counter changes
     * the stamp.
     */
    static long repoStamp() {
        return (long) NeuRepoManager.generation() << 32 | NeuItemStacks.generation() & 0xFFFF_FFFFL;
    }

    /**
     * Checks the stamp first so stale stacks from an older repo load are never returned.
     */
    static ItemStack visitorHead(final String id) {
        final long stamp = repoStamp();
        if (stamp != headsStamp) {
            HEADS.clear();
            headsStamp = stamp;
        }
        final String visitor = id.toLowerCase(Locale.ROOT);
        final var cached = HEADS.get(visitor);
        if (cached != null) {
            return cached;
        }
        // Turns runs of non-alphanumerics into one underscore, trims edge underscores and
        // upper-cases. "Vinyl Collector" becomes VINYL_COLLECTOR and is tried as
        // VINYL_COLLECTOR_NPC, then VINYL_COLLECTOR_MONSTER, then as a skin.
        final String base = visitor.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "")
                .toUpperCase(Locale.ROOT);
        // Explicit aliases win over the derived <BASE>_NPC id.
        ItemStack stack = NeuItemStacks.getItemStack(VISITOR_NPC.getOrDefault(visitor, base + "_NPC"));
        if (stack == null || stack.isEmpty()) {
            stack = NeuItemStacks.getItemStack(base + "_MONSTER");
        }
        if (stack == null || stack.isEmpty()) {
            if (!VISITOR_SKINS.containsKey(visitor)) {
                // This plain player head is not stored in HEADS, so later calls for the same id
                // retry the repo lookups.
                return new ItemStack(Items.PLAYER_HEAD);
            }
            stack = ProfileViewerUtils.createSkull(VISITOR_SKINS.get(visitor));
        }
        // Only repo stacks and skulls built from VISITOR_SKINS are cached.
        HEADS.put(visitor, stack);
        return stack;
    }

    /**
     * Two ids get fixed names; "tia" keeps a lower-case "the", which title would capitalise.
     * Everything else goes through title.
     */
    static String visitorName(final String id) {
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "an" -> "An";
            case "tia" -> "Tia the Fairy";
            default -> title(id);
        };
    }

    /**
     * Ordered from lowest to highest; names are in the upper-case form rarityColor accepts.
     */
    static final List<String> VISITOR_RARITIES =
            List.of("UNCOMMON", "RARE", "LEGENDARY", "MYTHIC", "SPECIAL");

    /**
     * Rows are {repo id, display name, rarity name}; the third column can be passed to
     * rarityColor.
     */
    static final String[][] MUTATIONS = {
            {"ASHWREATH", "Ashwreath", "COMMON"},
            {"CHOCONUT", "Choconut", "COMMON"},
            {"DUSTGRAIN", "Dustgrain", "COMMON"},
            {"GLOOMGOURD", "Gloomgourd", "COMMON"},
            {"LONELILY", "Lonelily", "COMMON"},
            {"SCOURROOT", "Scourroot", "COMMON"},
            {"SHADEVINE", "Shadevine", "COMMON"},
            {"VEILSHROOM", "Veilshroom", "COMMON"},
            {"WITHERBLOOM", "Witherbloom", "COMMON"},
            {"CHOCOBERRY", "Chocoberry", "UNCOMMON"},
            {"CINDERSHADE", "Cindershade", "UNCOMMON"},
            {"COALROOT", "Coalroot", "UNCOMMON"},
            {"CREAMBLOOM", "Creambloom", "UNCOMMON"},
            {"DUSKBLOOM", "Duskbloom", "UNCOMMON"},
            {"THORNSHADE", "Thornshade", "UNCOMMON"},
            {"BLASTBERRY", "Blastberry", "RARE"},
            {"CHEESEBITE", "Cheesebite", "RARE"},
            {"CHLORONITE", "Chloronite", "RARE"},
            {"DO_NOT_EAT_SHROOM", "Do-not-eat-shroom", "RARE"},
            {"FLESHTRAP", "Fleshtrap", "RARE"},
            {"MAGIC_JELLYBEAN", "Magic Jellybean", "RARE"},
            {"NOCTILUME", "Noctilume", "RARE"},
            {"SNOOZLING", "Snoozling", "RARE"},
            {"SOGGYBUD", "Soggybud", "RARE"},
            {"CHORUS_FRUIT", "Chorus Fruit", "EPIC"},
            {"PLANTBOY_ADVANCE", "PlantBoy Advance", "EPIC"},
            {"PUFFERCLOUD", "Puffercloud", "EPIC"},
            {"SHELLFRUIT", "Shellfruit", "EPIC"},
            {"STARTLEVINE", "Startlevine", "EPIC"},
            {"STOPLIGHT_PETAL", "Stoplight Petal", "EPIC"},
            {"THUNDERLING", "Thunderling", "EPIC"},
            {"TURTLELLINI", "Turtlellini", "EPIC"},
            {"ZOMBUD", "Zombud", "EPIC"},
            {"ALL_IN_ALOE", "All-in Aloe", "LEGENDARY"},
            {"DEVOURER", "Devourer", "LEGENDARY"},
            {"GLASSCORN", "Glasscorn", "LEGENDARY"},
            {"GODSEED", "Godseed", "LEGENDARY"},
            {"JERRYFLOWER", "Jerryflower", "LEGENDARY"},
            {"PHANTOMLEAF", "Phantomleaf", "LEGENDARY"},
            {"TIMESTALK", "Timestalk", "LEGENDARY"}
    };

    /**
     * Ascending thresholds; bestiaryBrackets selects this array for every id it does not name
     * explicitly.
     */
    static final int[] PEST_BRACKETS = {1, 2, 3, 5, 7, 9, 14, 17, 21, 25, 50, 80, 125, 175, 250};
    static final int[] SMALL_PEST_BRACKETS = {1, 2, 3, 5, 7, 9, 11, 14, 17, 20, 30, 40, 55, 75, 100};
    static final int[] TIMESTALK_BRACKETS = {1, 2, 3, 5, 7, 9, 11, 14, 17, 20};
    /**
     * Rows are {bestiary id, display name}. The pest ids match Crop.pest values, and each id is
     * passed to bestiaryBrackets to pick its thresholds.
     */
    static final String[][] GARDEN_BESTIARY = {
            {"pest_beetle_1", "Beetle"}, {"pest_cricket_1", "Cricket"}, {"pest_worm_1", "Earthworm"},
            {"pest_fly_1", "Fly"}, {"pest_locust_1", "Locust"}, {"pest_mite_1", "Mite"},
            {"pest_mosquito_1", "Mosquito"}, {"pest_moth_1", "Moth"}, {"pest_rat_1", "Rat"},
            {"pest_slug_1", "Slug"}, {"pest_mouse_1", "Field Mouse"}, {"pest_dragonfly_1", "Dragonfly"},
            {"pest_firefly_1", "Firefly"}, {"pest_praying_mantis_1", "Mantis"},
            {"pest_lunar_moth_1", "Lunar Moth"}, {"zombuddy_1", "Zombuddy"},
            {"timestalk_clone_100", "Timestalk Clone"}};

    /**
     * Matching is exact and case-sensitive, so any id not listed falls through to PEST_BRACKETS. A
     * null id throws from the switch.
     */
    static int[] bestiaryBrackets(final String id) {
        return switch (id) {
            case "pest_mouse_1", "pest_lunar_moth_1", "zombuddy_1" -> SMALL_PEST_BRACKETS;
            case "timestalk_clone_100" -> TIMESTALK_BRACKETS;
            default -> PEST_BRACKETS;
        };
    }

    /**
     * Seven thresholds, aligned by position with the seven values in each PEST_COLLECTION array.
     */
    static final int[] PEST_COLLECTION_BRACKETS = {0, 50, 100, 250, 500, 750, 1_000};
    /**
     * Only nine pest ids have rows, so get returns null for the others. Each array starts at 0 and
     * has one value per PEST_COLLECTION_BRACKETS position.
     */
    static final Map<String, double[]> PEST_COLLECTION = Map.of(
            "pest_mite_1", new double[] {0, 392.81451D, 669.92375D, 947.033D, 1_224.14223D, 1_390.40778D, 1_556.67335D},
            "pest_cricket_1", new double[] {0, 489.75238D, 902.70476D, 1_315.65714D, 1_728.60951D, 1_976.38094D, 2_224.15239D},
            "pest_moth_1", new double[] {0, 298.18964D, 495.41087D, 692.63211D, 889.85334D, 1_008.18609D, 1_126.51884D},
            "pest_worm_1", new double[] {0, 213.57277D, 364.23674D, 514.9007D, 665.56466D, 755.96304D, 846.36143D},
            "pest_slug_1", new double[] {0, 167.24639D, 285.22962D, 403.21285D, 521.19607D, 591.986D, 662.77594D},
            "pest_beetle_1", new double[] {0, 853.9207D, 1_428.26244D, 2_002.60421D, 2_576.94593D, 2_921.55098D, 3_266.15608D},
            "pest_locust_1", new double[] {0, 593.16202D, 1_049.22929D, 1_505.29657D, 1_961.36382D, 2_235.00418D, 2_508.64457D},
            "pest_rat_1", new double[] {0, 14.10777D, 24.06004D, 34.0123D, 43.96457D, 49.93593D, 55.90729D},
            "pest_mosquito_1", new double[] {0, 20.58415D, 35.10514D, 49.62613D, 64.14713D, 72.85973D, 81.57232D});

    /**
     * Twelve names, matching YEAR_MS / MONTH_MS = 446,400,000 / 37,200,000 = 12.
     */
    static final String[] MONTHS = {"Early Spring", "Spring", "Late Spring", "Early Summer", "Summer",
            "Late Summer", "Early Autumn", "Autumn", "Late Autumn", "Early Winter", "Winter", "Late Winter"};
    /**
     * Epoch in Unix milliseconds; the following spans are measured from it.
     */
    static final long SKYBLOCK_EPOCH = 1_560_275_700_000L;
    /**
     * Twelve months of MONTH_MS each.
     */
    static final long YEAR_MS = 446_400_000L;
    /**
     * Thirty-one days: 31 × 1,200,000 = 37,200,000.
     */
    static final long MONTH_MS = 37_200_000L;
    /**
     * Twenty real minutes per day.
     */
    static final long DAY_MS = 1_200_000L;

    // ---- shared small helpers -----------------------------------------------------------

    static ItemStack item(final String id, final Item fallback) {
        // A null or empty repo result is replaced by a fresh vanilla stack, so callers always get
        // a non-empty stack as long as the fallback item is not air.
        final ItemStack stack = NeuItemStacks.getItemStack(id);
        return stack != null && !stack.isEmpty() ? stack : new ItemStack(fallback);
    }

    /**
     * Tier strings must be lower case as in MEDALS; any other value, including upper case, gives
     * GRAY.
     */
    static ChatFormatting medalFormat(final String tier) {
        return switch (tier) {
            case "bronze" -> ChatFormatting.RED;
            case "silver" -> ChatFormatting.WHITE;
            case "gold" -> ChatFormatting.GOLD;
            case "platinum" -> ChatFormatting.DARK_AQUA;
            case "diamond" -> ChatFormatting.AQUA;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Ascending tiers; MEDAL_COLORS holds the ARGB colour for the tier at the same index.
     */
    static final String[] MEDALS = {"bronze", "silver", "gold", "platinum", "diamond"};
    static final int[] MEDAL_COLORS = {0xFFCD7F32, 0xFFC0C8D0, 0xFFFFC857, 0xFF4FD6C8, 0xFF7FE0FF};

    /**
     * Unknown names fall back to grey 0xAAAAAA before the alpha bits are added.
     */
    static int rarityColor(final String name) {
        // Opaque ARGB for the NEU rarity color.
        return 0xFF000000 | SkyblockItemRarity.byName(name.toUpperCase(Locale.ROOT))
                .map(rarity -> rarity.color).orElse(0xAAAAAA);
    }

    /**
     * Splits on runs of whitespace, underscores or hyphens and capitalises each word, so
     * "carrot_king_avatar" becomes "Carrot King Avatar". A leading separator produces an empty
     * first token, which is skipped so no leading space is written.
     */
    static String title(final String value) {
        final StringBuilder out = new StringBuilder();
        for (final String word : value.toLowerCase(Locale.ROOT).split("[\\s_-]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Reads constants/garden.json afresh on each call; milestones takes the result.
     */
    static @Nullable JsonObject repoGarden() {
        return repoJson("constants/garden.json");
    }

    /**
     * Returns null when the repo has no such file, when reading fails, or when the top-level JSON
     * is not an object, since getAsJsonObject throws and the catch absorbs it. The reader is
     * closed by try-with-resources on every path.
     */
    static @Nullable JsonObject repoJson(final String path) {
        try {
            final NEURepoFile file = NeuRepoManager.file(path);
            if (file == null) {
                return null;
            }
            try (final BufferedReader reader = Files.newBufferedReader(file.getFsPath())) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up crop_milestones by the crop's data key, for example NETHER_WART rather than
     * NETHER_STALK. It returns null if the object, the table or the crop's array is missing.
     * Inside the array, null, array and object elements become 0, so output length always equals
     * the JSON array size.
     */
    static long @Nullable [] milestones(@Nullable final JsonObject garden, final Crop crop) {
        if (garden == null || !(garden.get("crop_milestones") instanceof final JsonObject table)
                || !(table.get(crop.key()) instanceof final JsonArray milestones)) {
            return null;
        }
        final long[] out = new long[milestones.size()];
        for (int i = 0; i < out.length; i++) {
            final JsonElement value = milestones.get(i);
            out[i] = value.isJsonPrimitive() ? value.getAsLong() : 0L;
        }
        return out;
    }
}
