package dev.altevo.skyme.features.fishing.skyhanni.trophy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Trophy fish data: fillet values from the {@code TrophyFish} repo constant, and the
 * Odger inventory parser ({@code <rarity> ✔ (<n>)} / {@code <rarity> ✖}) that records the
 * per-rarity catch counts.
 */
public final class TrophyFishData {

    private TrophyFishData() {}

    public static final String REPO_CONSTANT = "TrophyFish";

    public enum TrophyRarity {
        BRONZE("§8"), SILVER("§7"), GOLD("§6"), DIAMOND("§b");

        public final String formatCode;

        TrophyRarity(String formatCode) { this.formatCode = formatCode; }

        /** Matches the rarity whose name the given text ends with (case-insensitive). */
        public static @Nullable TrophyRarity getByName(String name) {
            // Any text ending in a rarity name matches, e.g. "blobfish_gold" or "§6Gold". No
            // rarity name is a suffix of another, so at most one can match.
            String upperName = name.toUpperCase(Locale.ROOT);
            for (TrophyRarity trophyRarity : values()) {
                if (upperName.endsWith(trophyRarity.name())) return trophyRarity;
            }
            return null;
        }
    }

    /**
     * Leading spaces are optional, and the rarity group takes everything before " ✔ (". The amount
     * can be any text; parseInt turns it into a number.
     */
    static final Pattern ODGER_RANK = Pattern.compile("(?: +)?(?<rarity>.*) ✔ \\((?<amount>.*)\\)");
    static final Pattern ODGER_RANK_EMPTY = Pattern.compile("(?: +)?(?<rarity>.*) ✖");
    public static final Pattern ODGER_INVENTORY = Pattern.compile("Trophy Fish");

    private static final Pattern NAME_REMOVE = Pattern.compile("[- ]");
    // fish name -> rarity -> caught count, filled from the Odger menu (absent = unknown)
    private static final Map<String, Map<TrophyRarity, Integer>> FISH = new HashMap<>();
    private static @Nullable JsonObject source = null;
    private static Map<String, Map<TrophyRarity, Integer>> fillets = Map.of();

    private static boolean initialized = false;

    /** Registers the repo constant + the Odger inventory parser. Idempotent. */
    public static void init() {
        // Keeps repeated calls from registering the constant and the inventory listener twice.
        if (initialized) return;
        initialized = true;

        MiscRepo.registerSkyHanniConstant(REPO_CONSTANT);
        MiscRepo.init();
        MiscInventory.onFullyOpened(it -> {
            if (!SkyblockState.skyblockFeaturesActive()) return;
            onInventoryFullyOpened(it.title, it.items());
        });
    }

    /** Normalizes a displayed fish name to its lookup key. */
    public static String internalName(String name) {
        // Example: "Mana-Ray" becomes "manaray". Dashes and spaces are dropped and the text is
        // lowercased before color codes are removed.
        String n = name.replace("Obfuscated", "Obfuscated Fish");
        return MiscText.removeColor(NAME_REMOVE.matcher(n).replaceAll("").toLowerCase(Locale.ROOT));
    }

    /** Reparses the fillet map when the {@code TrophyFish} constant changes. */
    private static void refresh() {
        JsonObject object = MiscRepo.getConstant(REPO_CONSTANT);
        // Identity check: the map is reparsed only when a different object is returned. While the
        // constant stays null, the map stays empty.
        if (object == source) return;
        source = object;
        Map<String, Map<TrophyRarity, Integer>> newFillets = new HashMap<>();
        if (object != null && object.get("trophy_fish") instanceof JsonObject fishMap) {
            for (Map.Entry<String, JsonElement> entry : fishMap.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject data)) continue;
                if (!(data.get("fillet") instanceof JsonObject filletRarities)) continue;
                Map<TrophyRarity, Integer> values = new EnumMap<>(TrophyRarity.class);
                for (Map.Entry<String, JsonElement> value : filletRarities.entrySet()) {
                    TrophyRarity rarity = TrophyRarity.getByName(value.getKey());
                    // Keys that do not end in a rarity name are skipped.
                    if (rarity != null) values.put(rarity, value.getValue().getAsInt());
                }
                // A fish with a fillet object but no recognized rarities is still added. isKnown
                // is then true for it, and filletValue gives -1.
                newFillets.put(entry.getKey(), values);
            }
        }
        // The whole map is swapped in at once, so readers never see a half-built map.
        fillets = newFillets;
    }

    /** Whether the constant knows this fish name. */
    public static boolean isKnown(String fishName) {
        refresh();
        return fillets.containsKey(fishName);
    }

    /** Fillet value for a fish+rarity, or -1 when the constant has none. */
    public static int filletValue(String fishName, TrophyRarity rarity) {
        refresh();
        Map<TrophyRarity, Integer> values = fillets.get(fishName);
        return values == null ? -1 : values.getOrDefault(rarity, -1);
    }

    /** Per-rarity catch counts parsed from the Odger menu, or null when unknown. */
    public static @Nullable Map<TrophyRarity, Integer> counts(String fishName) {
        return FISH.get(fishName);
    }

    /** Parses the per-rarity catch counts from the Odger "Trophy Fish" menu. */
    static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
        if (!title.equals("Trophy Fish")) return;

        refresh();
        // Every fish in the constant gets an empty map first. counts() then returns an empty map,
        // not null, for known fish the menu did not list.
        for (String fish : fillets.keySet()) {
            FISH.computeIfAbsent(fish, k -> new EnumMap<>(TrophyRarity.class));
        }

        for (ItemStack item : items.values()) {
            String name = internalName(MiscItems.cleanName(item));

            for (String line : MiscItems.cleanLore(item)) {
                Matcher matcher = ODGER_RANK.matcher(line);
                TrophyRarity rarity;
                int count;
                if (matcher.matches()) {
                    rarity = TrophyRarity.getByName(matcher.group("rarity"));
                    count = parseInt(matcher.group("amount"));
                } else {
                    matcher = ODGER_RANK_EMPTY.matcher(line);
                    if (!matcher.matches()) continue;
                    rarity = TrophyRarity.getByName(matcher.group("rarity"));
                    count = 0;
                }
                if (rarity == null) continue;

                // Counts from earlier openings are kept unless overwritten. For each rarity, the
                // last matching lore line wins.
                FISH.computeIfAbsent(name, k -> new EnumMap<>(TrophyRarity.class)).put(rarity, count);
            }
        }
    }

    private static int parseInt(String value) {
        // Example: "1,234" becomes 1234. Text that cannot be parsed counts as 0.
        try { return Integer.parseInt(value.replace(",", "").trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Test hook: drive the parser directly without the inventory event. */
    public static void openOdgerMenuForTesting(Map<Integer, ItemStack> items) {
        onInventoryFullyOpened("Trophy Fish", items);
    }
}
