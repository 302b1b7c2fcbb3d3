/*
 * parse turns dungeons.treasures into an immutable snapshot. Chests are first grouped by run_id.
 * Each run then takes its group, gets a floor label from dungeon_type and dungeon_tier, and the
 * runs are sorted newest first. Missing or wrongly typed fields read as "", 0 or false through the
 * string, number and bool helpers instead of throwing. The only state that changes after parsing
 * is the rewards cache, a ConcurrentHashMap that reward fills lazily so each loot id is looked up
 * in the repo once. The static type helpers map chest type strings to icons, labels and colours.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Croesus history from a member's {@code dungeons.treasures}: recent runs, newest first, each
 * with its reward chests and the chest that was opened.
 */
public final class ChestHistory {
    /** Croesus keeps a run's chests for two days. */
    private static final long KEPT_MS = 48L * 60 * 60 * 1000;
    /**
     * Indexed by the Kuudra tier minus one.
     */
    private static final String[] KUUDRA_TIERS = {"Basic", "Hot", "Burning", "Fiery", "Infernal"};

    /**
     * False only when there was no treasures object, in which case runs is empty.
     */
    private final boolean present;
    private final List<Run> runs;
    private final Map<String, Reward> rewards = new ConcurrentHashMap<>();

    /** One run: its floor name ("Floor 7", "Master Mode 3", "Kuudra Infernal"), when it ended and its chests. */
    public record Run(String floor, int tier, boolean kuudra, boolean master, long completed, List<String> party,
                      List<Chest> chests) {
        public long expires() {
            // A run completed at time t expires at t + 172,800,000 ms.
            return completed + KEPT_MS;
        }

        public boolean expired(long now) {
            // The expiry instant itself already counts as expired.
            return now >= expires();
        }

        /** The chest bought on this run, or null when none was opened. */
        public @Nullable Chest opened() {
            for (Chest chest : chests) {
                // Returns the first paid chest in list order.
                if (chest.paid()) return chest;
            }
            return null;
        }
    }

    /** One reward chest: its type ("wood" … "bedrock", or Kuudra's "paid"/"free") and its loot ids. */
    public record Chest(String type, List<String> rewards, boolean paid, int rerolls) {}

    /** A loot id's display: name, rarity name and icon. */
    public record Reward(String name, String tier, ItemStack icon) {}

    private ChestHistory(boolean present, List<Run> runs) {
        this.present = present;
        this.runs = runs;
    }

    public static ChestHistory parse(@Nullable JsonObject dungeons) {
        if (dungeons == null || !(dungeons.get("treasures") instanceof JsonObject treasures)) {
            return new ChestHistory(false, List.of());
        }
        // A LinkedHashMap keeps each run's chests in the order the array lists them; chests
        // without a run_id all gather under "".
        Map<String, List<Chest>> chestsByRun = new LinkedHashMap<>();
        if (treasures.get("chests") instanceof JsonArray chests) {
            for (JsonElement element : chests) {
                if (!(element instanceof JsonObject chest)) continue;
                List<String> loot = new ArrayList<>();
                JsonObject rewards = chest.get("rewards") instanceof JsonObject r ? r : null;
                if (rewards != null && rewards.get("rewards") instanceof JsonArray items) {
                    for (JsonElement item : items) {
                        // Non-primitive entries, such as objects or arrays, are skipped.
                        if (item.isJsonPrimitive()) loot.add(item.getAsString());
                    }
                }
                // The type is lowercased so it matches typeIcon and typeColor.
                chestsByRun.computeIfAbsent(string(chest, "run_id"), key -> new ArrayList<>())
                        .add(new Chest(string(chest, "treasure_type").toLowerCase(Locale.ROOT), List.copyOf(loot),
                                bool(chest, "paid"), (int) number(chest, "rerolls")));
            }
        }
        List<Run> runs = new ArrayList<>();
        if (treasures.get("runs") instanceof JsonArray list) {
            for (JsonElement element : list) {
                if (!(element instanceof JsonObject run)) continue;
                String type = string(run, "dungeon_type").toLowerCase(Locale.ROOT);
                int tier = (int) number(run, "dungeon_tier");
                boolean kuudra = type.contains("kuudra");
                boolean master = type.startsWith("master");
                // The clamp pins out-of-range tiers: tier 0 gives "Kuudra Basic" and tier 9 gives
                // "Kuudra Infernal". A master run of tier 3 is "Master Mode 3", and a normal tier
                // 0 is "Entrance".
                String floor = kuudra ? "Kuudra " + KUUDRA_TIERS[Math.clamp(tier - 1, 0, KUUDRA_TIERS.length - 1)]
                        : master ? "Master Mode " + tier : tier == 0 ? "Entrance" : "Floor " + tier;
                List<String> party = new ArrayList<>();
                if (run.get("participants") instanceof JsonArray participants) {
                    for (JsonElement participant : participants) {
                        if (participant instanceof JsonObject p) {
                            // Formatting codes are stripped so only the plain name is kept.
                            party.add(ChatFormatting.stripFormatting(string(p, "display_name")));
                        }
                    }
                }
                runs.add(new Run(floor, tier, kuudra, master, (long) number(run, "completion_ts"), List.copyOf(party),
                        List.copyOf(chestsByRun.getOrDefault(string(run, "run_id"), List.of()))));
            }
        }
        // Comparing b to a sorts by completion time, descending.
        runs.sort((a, b) -> Long.compare(b.completed(), a.completed()));
        return new ChestHistory(true, List.copyOf(runs));
    }

    /** Whether the data had a treasures block at all. */
    public boolean present() {
        return present;
    }

    public List<Run> runs() {
        return runs;
    }

    /** The display of one loot id, looked up in the item repo once. */
    public Reward reward(String id) {
        // Cached under the raw id, including any ":" suffix.
        return rewards.computeIfAbsent(id, ChestHistory::lookup);
    }

    private static Reward lookup(String id) {
        // Anything from the first colon on is dropped before the repo lookup.
        String repoId = id.contains(":") ? id.substring(0, id.indexOf(':')) : id;
        if (isBook(repoId)) {
            // ENCHANTMENT_ULTIMATE_ONE_FOR_ALL_1 is ULTIMATE_ONE_FOR_ALL;1 in the repo.
            String body = repoId.substring("ENCHANTMENT_".length());
            int cut = body.lastIndexOf('_');
            // cut > 0 leaves a body without an underscore, or one starting with its only
            // underscore, unchanged.
            if (cut > 0) repoId = body.substring(0, cut) + ";" + body.substring(cut + 1);
        }
        ItemStack stack = NeuItemStacks.getItemStack(repoId);
        if (stack != null && !stack.isEmpty()) {
            // The rarity comes from the repo stack itself.
            return new Reward(ChatFormatting.stripFormatting(stack.getHoverName().getString()),
                    SkyblockItemRarity.of(stack).name(), stack);
        }
        // An unknown id gets a title-cased name from the full id, so "ESSENCE_WITHER:5" shows as
        // "Essence Wither 5", with rarity COMMON and a nether star for essence or a chest
        // otherwise.
        return new Reward(pretty(id), "COMMON", new ItemStack(isEssence(id) ? Items.NETHER_STAR : Items.CHEST));
    }

    public static boolean isEssence(String id) {
        // A case-insensitive substring test.
        return id.toUpperCase(Locale.ROOT).contains("ESSENCE");
    }

    public static boolean isBook(String id) {
        return id.toUpperCase(Locale.ROOT).startsWith("ENCHANTMENT_");
    }

    public static ItemStack typeIcon(String type) {
        // Types not listed, such as "wood" and "free", draw as a plain chest.
        return new ItemStack(switch (type.toLowerCase(Locale.ROOT)) {
            case "bedrock" -> Items.BEDROCK;
            case "obsidian" -> Items.OBSIDIAN;
            case "emerald" -> Items.EMERALD_BLOCK;
            case "diamond" -> Items.DIAMOND_BLOCK;
            case "gold" -> Items.GOLD_BLOCK;
            case "paid" -> Items.ENDER_CHEST;
            default -> Items.CHEST;
        });
    }

    public static String typeLabel(String type) {
        // "bedrock" gives "Bedrock Chest".
        return pretty(type) + " Chest";
    }

    public static int typeColor(String type) {
        // Types not listed get the default colour.
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "bedrock" -> 0xFF8A8F99;
            case "obsidian" -> 0xFFAA55FF;
            case "emerald" -> 0xFF55FF55;
            case "diamond" -> 0xFF55FFFF;
            case "gold", "paid" -> 0xFFFFAA00;
            case "wood", "free" -> 0xFFC08A5A;
            default -> 0xFFE6EAF0;
        };
    }

    /** The colour of a rarity name such as "LEGENDARY". */
    public static int tierColor(String tier) {
        // Unknown names use COMMON's colour. The OR sets the top byte, which is the alpha in the
        // ARGB values the other colours here use.
        return 0xFF000000 | SkyblockItemRarity.byName(tier).orElse(SkyblockItemRarity.COMMON).color;
    }

    private static String pretty(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.toLowerCase(Locale.ROOT).split("[_:]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private static String string(JsonObject object, String key) {
        // A missing or non-primitive value gives ""; number and boolean primitives come back as
        // their text.
        return object.get(key) instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static double number(JsonObject object, String key) {
        // Only numeric primitives count, so a string such as "5" reads as 0.
        return object.get(key) instanceof JsonElement e && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : 0;
    }

    private static boolean bool(JsonObject object, String key) {
        // Gson parses a string primitive here, so "true" counts as true, while a number such as 1
        // gives false.
        return object.get(key) instanceof JsonElement e && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
