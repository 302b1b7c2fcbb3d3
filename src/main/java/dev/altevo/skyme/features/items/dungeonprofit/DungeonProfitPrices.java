package dev.altevo.skyme.features.items.dungeonprofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.price.PriceService;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Pricing, formatting, and reference data shared by the dungeon-chest profit calculator and the Croesus
 * reroll-cost feature.
 */
final class DungeonProfitPrices {

    /** Discs, fish and enchantment books treated as worthless. */
    static final Set<String> WORTHLESS_ITEMS = Set.of(
            "DUNGEON_DISC_1", "DUNGEON_DISC_2", "DUNGEON_DISC_3", "DUNGEON_DISC_4", "DUNGEON_DISC_5",
            "MAXOR_THE_FISH", "STORM_THE_FISH", "GOLDOR_THE_FISH",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_1",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_2",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_3",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_4",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_5",
            "ENCHANTMENT_ULTIMATE_COMBO_1",
            "ENCHANTMENT_ULTIMATE_COMBO_2",
            "ENCHANTMENT_ULTIMATE_COMBO_3",
            "ENCHANTMENT_ULTIMATE_COMBO_4",
            "ENCHANTMENT_ULTIMATE_COMBO_5",
            "ENCHANTMENT_ULTIMATE_BANK_1",
            "ENCHANTMENT_ULTIMATE_BANK_2",
            "ENCHANTMENT_ULTIMATE_BANK_3",
            "ENCHANTMENT_ULTIMATE_BANK_4",
            "ENCHANTMENT_ULTIMATE_BANK_5",
            "ENCHANTMENT_ULTIMATE_JERRY_1",
            "ENCHANTMENT_ULTIMATE_JERRY_2",
            "ENCHANTMENT_ULTIMATE_JERRY_3",
            "ENCHANTMENT_ULTIMATE_JERRY_4",
            "ENCHANTMENT_ULTIMATE_JERRY_5",
            "ENCHANTMENT_FEATHER_FALLING_6",
            "ENCHANTMENT_FEATHER_FALLING_7",
            "ENCHANTMENT_FEATHER_FALLING_8",
            "ENCHANTMENT_FEATHER_FALLING_9",
            "ENCHANTMENT_FEATHER_FALLING_10",
            "ENCHANTMENT_INFINITE_QUIVER_6",
            "ENCHANTMENT_INFINITE_QUIVER_7",
            "ENCHANTMENT_INFINITE_QUIVER_8",
            "ENCHANTMENT_INFINITE_QUIVER_9",
            "ENCHANTMENT_INFINITE_QUIVER_10");

    /**
     * The amount group is optional. "Wither Essence x20" gives type Wither and amount 20, while
     * plain "Wither Essence" leaves amount null for parseAmount to default.
     */
    static final Pattern ESSENCE_PATTERN = Pattern.compile("(?<type>[A-Za-z]+) Essence(?: x(?<amount>\\d+))?");
    static final Pattern SHARD_PATTERN = Pattern.compile("[A-Za-z ]+ Shard(?: x(?<amount>\\d+))?");
    static final Pattern KUUDRA_TEETH_PATTERN = Pattern.compile("Kuudra Teeth(?: x(?<amount>\\d+))?");
    static final Pattern HEAVY_PEARL_PATTERN = Pattern.compile("Heavy Pearl(?: x(?<amount>\\d+))?");
    static final Pattern ATTRIBUTE_SHARD_NAME_PATTERN =
            Pattern.compile("(?<type>[\\w ]+) Shard(?: x(?<amount>\\d+))?");

    /** Kuudra key display name -> key item id. */
    static final Map<String, String> KUUDRA_KEYS = Map.of(
            "Kuudra Key", "KUUDRA_TIER_KEY",
            "Hot Kuudra Key", "KUUDRA_HOT_TIER_KEY",
            "Burning Kuudra Key", "KUUDRA_BURNING_TIER_KEY",
            "Fiery Kuudra Key", "KUUDRA_FIERY_TIER_KEY",
            "Infernal Kuudra Key", "KUUDRA_INFERNAL_TIER_KEY");

    /** Base coin cost of each Kuudra key tier. */
    private static final Map<String, Integer> DEFAULT_KUUDRA_KEY_PRICES = Map.of(
            "KUUDRA_TIER_KEY", 200_000,
            "KUUDRA_HOT_TIER_KEY", 400_000,
            "KUUDRA_BURNING_TIER_KEY", 750_000,
            "KUUDRA_FIERY_TIER_KEY", 1_500_000,
            "KUUDRA_INFERNAL_TIER_KEY", 3_000_000);

    private DungeonProfitPrices() {
    }

    /** Convenience accessor for the persisted dungeon-profit config block. */
    static ItemsConfig.DungeonProfit config() {
        return SkyMeConfigManager.get().items.dungeonProfit;
    }

    /** Reads an amount from a named capture group, defaulting to {@code missing} when absent or unparseable. */
    static int parseAmount(Matcher matcher, String group, int missing) {
        // A missing group, or digits too long for an int, both fall back to missing instead of
        // throwing.
        String amount = matcher.group(group);
        if (amount == null) {
            return missing;
        }
        try {
            return Integer.parseInt(amount);
        } catch (NumberFormatException ignored) {
            return missing;
        }
    }

    /** Fixed multiplier applied to crimson essence. */
    static float computeCrimsonEssenceMultiplier() {
        // Evaluates to roughly 1.001.
        return 0.099999994F / 100.0F + 1.0F;
    }

    /**
     * {@code [cost, complete 1|0]} for a Kuudra Key variant: the key's base cost plus the enchanted mycelium and
     * corrupted nether stars at their current prices. Incomplete when either price is missing.
     */
    static double[] computeKuudraKeyPrice(String variant) {
        String keyId = KUUDRA_KEYS.get(variant);
        if (keyId == null) {
            throw new IllegalArgumentException("Expected a Kuudra Key variant but got: " + variant);
        }
        // Safe to unbox because every value of KUUDRA_KEYS has an entry here.
        int baseCost = DEFAULT_KUUDRA_KEY_PRICES.get(keyId);
        int rawMycelium = switch (keyId) {
            case "KUUDRA_TIER_KEY" -> 2;
            case "KUUDRA_HOT_TIER_KEY" -> 4;
            case "KUUDRA_BURNING_TIER_KEY" -> 16;
            case "KUUDRA_FIERY_TIER_KEY" -> 40;
            case "KUUDRA_INFERNAL_TIER_KEY" -> 80;
            default -> throw new IllegalArgumentException("Expected a Kuudra Key variant but got: " + variant);
        };
        int netherStar = 2;
        double total = 0;
        boolean complete = true;
        OptionalDouble mycelium = PriceService.getItemPrice("ENCHANTED_MYCELIUM");
        OptionalDouble star = PriceService.getItemPrice("CORRUPTED_NETHER_STAR");
        // A missing price only leaves its part out of the sum. For example, a Kuudra Key with
        // mycelium at 1000 and stars at 50000 costs 200000 + 2*1000 + 2*50000 = 302000.
        total += baseCost;
        if (mycelium.isPresent()) {
            total += mycelium.getAsDouble() * rawMycelium;
        } else {
            complete = false;
        }
        if (star.isPresent()) {
            total += star.getAsDouble() * netherStar;
        } else {
            complete = false;
        }
        // The flag is stored as a double so it fits in the same array as the cost.
        return new double[]{total, complete ? 1 : 0};
    }

    /**
     * Maps a shard display name to its bazaar name from the {@code attribute_shards} constant, ignoring a
     * trailing "Shard" and any "BUY "/"SELL " prefix. {@code null} when the name is not a known shard.
     */
    static @Nullable String skyblockerShardApiId(String displayName) {
        int shard = displayName.indexOf("Shard");
        if (shard > -1) {
            // Also drops the space before "Shard", so "Foo Shard x2" becomes "Foo".
            displayName = displayName.substring(0, shard - 1);
        }
        displayName = displayName.replace("BUY ", "").replace("SELL ", "");
        return shardNameToApiId().get(displayName);
    }

    private static @Nullable JsonObject shardDataSource;
    private static Map<String, String> shardNames = Map.of();

    /**
     * Display-name -> bazaar name from the {@code attribute_shards} constant, rebuilt only when the data
     * changes. Key collisions keep the first entry; malformed data yields an empty map.
     */
    private static synchronized Map<String, String> shardNameToApiId() {
        JsonObject source = MiscRepo.getConstant("attribute_shards");
        // The data is compared by reference, so the map is rebuilt only when the repo hands out a
        // different object.
        if (source != shardDataSource) {
            Map<String, String> built = new HashMap<>();
            try {
                if (source != null && source.get("attributes") instanceof JsonArray attributes) {
                    for (JsonElement element : attributes) {
                        JsonObject attribute = element.getAsJsonObject();
                        built.putIfAbsent(attribute.get("displayName").getAsString(),
                                attribute.get("bazaarName").getAsString());
                    }
                }
            } catch (Exception ignored) {
                // Any malformed entry empties the whole map, so no partial mapping is kept.
                built.clear();
            }
            // The map is published read-only, so callers cannot change the shared cache.
            shardNames = Map.copyOf(built);
            shardDataSource = source;
        }
        return shardNames;
    }

    // Shard type names whose Hypixel shard id differs from the display name.
    static final Map<String, String> SHARD_RESOLUTION = Map.ofEntries(
            Map.entry("BOGGED", "SEA_ARCHER"),
            Map.entry("LOTUSFISH", "LOTUS_FISH"),
            Map.entry("INKLING", "NIGHT_SQUID"),
            Map.entry("FIELD_MOUSE", "PEST"),
            Map.entry("ZEALOT_BRUISER", "BRUISER"),
            Map.entry("STRIDERSURFER", "STRIDER_SURFER"),
            Map.entry("EARTHWORM", "TERMITE"),
            Map.entry("FLIPFLOPPER", "FLIP_FLOPPER"),
            Map.entry("PACKRAT", "PACKRAT_SKULL"),
            Map.entry("BEETLE", "CROPEETLE"),
            Map.entry("ABYSSAL_LANTERNFISH", "ABYSSAL_LANTERN"),
            Map.entry("SEASHINE", "SEA_SHINE"),
            Map.entry("WITHER_SPECTRE", "WITHER_SPECTER"),
            Map.entry("LOCH_EMPEROR", "SEA_EMPEROR"),
            Map.entry("INFERNO_DEMONLORD", "BURNINGSOUL"),
            Map.entry("END_STONE_PROTECTOR", "ENDSTONE_PROTECTOR"),
            Map.entry("CINDERBAT", "CINDER_BAT"));

    /**
     * Maps a reward-chest attribute-shard display name to its Hypixel bazaar id: normalize the display name
     * (space->underscore, uppercase, strip {@code " Shard"}), resolve it through {@link #SHARD_RESOLUTION}, then
     * prefix {@code SHARD_}. {@code null} when the name is not a shard type.
     */
    static @Nullable String shardApiId(String displayName) {
        if (displayName.isEmpty()) {
            return null;
        }
        Matcher matcher = ATTRIBUTE_SHARD_NAME_PATTERN.matcher(displayName);
        if (!matcher.find()) {
            return null;
        }
        // For example, "Bogged Shard x3" becomes BOGGED, then SEA_ARCHER through SHARD_RESOLUTION,
        // giving "SHARD_SEA_ARCHER".
        String type = matcher.group("type").toUpperCase(java.util.Locale.ENGLISH).replace(' ', '_');
        String resolved = SHARD_RESOLUTION.getOrDefault(type, type);
        return "SHARD_" + resolved;
    }

    static Component getProfitText(long profit, boolean incomplete) {
        // Only positive values get a plus. Negative values take the minus from formatting, and
        // zero has no sign.
        String sign = profit > 0 ? " +" : " ";
        return Component.literal(sign + formatInteger(profit) + " Coins").withStyle(getProfitColor(incomplete, profit));
    }

    static ChatFormatting getProfitColor(boolean incomplete, long profit) {
        ItemsConfig.DungeonProfit options = config();
        // Incomplete takes precedence over the threshold and sign colors.
        if (incomplete) {
            return options.incompleteColor;
        }
        if (Math.abs(profit) < options.neutralThreshold) {
            return options.neutralColor;
        }
        return profit > 0 ? options.profitColor : options.lossColor;
    }

    static String formatInteger(double value) {
        // Locale.US groups with commas, for example 1234567 becomes "1,234,567". Fractions are
        // rounded half-even, so 2.5 prints "2".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }
}
