package dev.altevo.skyme.features.misc.profileviewer.modern.accessories;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * The accessory facts the stats screen needs, read out of the SkyBlock repo and kept up to date by
 * its {@code items} hook.
 */
final class AccessoryCatalog {

    /** One accessory id, everything the stats screen shows about it. */
    record Info(String id, String name, SkyblockItemRarity rarity, boolean riftOnly, boolean soulbound) {}

    /** Swapped wholesale by the repo hook's thread, so an open screen never scans a half-built map. */
    private static volatile Map<String, Info> accessories = Map.of();
    /**
     * Bumped both by a catalog load and by a misc-file re-read.
     */
    private static volatile int version;

    /** {@code null} until the misc repo file is read. */
    private static @Nullable Map<String, List<String>> upgrades;
    private static Set<String> ignored = Set.of();
    /**
     * Starts at -1 so the first call reads the misc file, as long as the manager's generation is
     * not -1.
     */
    private static int repoGeneration = -1;

    static {
        // Rebuilds the catalog whenever the items repo resource is loaded.
        PriceService.onItemsResource(AccessoryCatalog::load);
    }

    private AccessoryCatalog() {}

    /**
     * Synchronized on the class together with readRepo, so the two never bump version at the same
     * time and lose a bump.
     */
    private static synchronized void load(JsonArray items) {
        Map<String, Info> result = new HashMap<>();
        for (JsonElement element : items) {
            if (!(element instanceof JsonObject item)) continue;
            try {
                if (!"ACCESSORY".equals(string(item, "category"))) continue;

                String id = string(item, "id").toUpperCase(Locale.ROOT);
                if (id.isEmpty()) continue;

                String tier = string(item, "tier");
                // A lower-case tier such as "legendary" is matched as "LEGENDARY"; a missing or
                // unrecognised tier falls back to COMMON.
                SkyblockItemRarity rarity = SkyblockItemRarity.byName(tier.isEmpty() ? "COMMON" : tier.toUpperCase(Locale.ROOT))
                                                              .orElse(SkyblockItemRarity.COMMON);
                // A rift item only counts as rift-only when it is not marked rift-transferrable.
                boolean riftOnly = "RIFT".equals(string(item, "origin")) && !"true".equalsIgnoreCase(string(item, "rift_transferrable"));
                String name = ChatFormatting.stripFormatting(string(item, "name"));

                // A later entry with the same upper-cased id replaces an earlier one. Any
                // non-empty soulbound value marks it soulbound, even "false".
                result.put(id, new Info(id, name != null && !name.isEmpty() ? name : id, rarity, riftOnly, !string(item, "soulbound").isEmpty()));
            } catch (Exception ignore) {
                // One malformed entry shouldn't lose every other accessory.
            }
        }
        // Published whole so a screen scanning it never sees it half built.
        accessories = Map.copyOf(result);
        version++;
    }

    private static String string(JsonObject item, String key) {
        JsonElement element = item.get(key);
        // Never null: a missing, object, array or JSON null value reads as "".
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    static Map<String, Info> accessories() {
        return accessories;
    }

    /** Whether any accessory has been read from the repo yet. */
    static boolean loaded() {
        // A repo whose items hold no accessory at all also reads as not loaded.
        return !accessories.isEmpty();
    }

    /**
     * Bumps when the catalog or the reference data reloads, so a screen already open paints again once
     * the repo lands. Reading it also refreshes the reference data when the repo has changed.
     */
    static int version() {
        readRepo();
        return version;
    }

    static @Nullable Info info(String accessoryId) {
        return accessories.get(accessoryId);
    }

    /** Base id to its upgrade chain. */
    static Map<String, List<String>> upgrades() {
        readRepo();
        // Still null before the first successful read, so callers get an empty map instead.
        return upgrades != null ? upgrades : Map.of();
    }

    static Set<String> ignored() {
        readRepo();
        return ignored;
    }

    /**
     * Re-read whenever the repo loads a new generation. Swaps whole, for the same reason the catalog
     * does.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void readRepo() {
        int generation = NeuRepoManager.generation();
        // When the repo is not loaded yet, the generation is deliberately not recorded, so a later
        // call tries again.
        if (generation == repoGeneration || !NeuRepoManager.isLoaded()) return;
        // Recorded before reading, so a misc file that fails part way is not retried until the
        // repo reports a new generation.
        repoGeneration = generation;

        Map<String, List<String>> chains = new HashMap<>();
        Set<String> skip = new HashSet<>();

        try {
            NEURepoFile miscFile = NeuRepoManager.file("constants/misc.json");
            JsonObject misc = miscFile != null ? miscFile.json(JsonObject.class) : null;
            if (misc != null) {
                if (misc.get("talisman_upgrades") instanceof JsonObject upgrades) {
                    for (Map.Entry<String, JsonElement> entry : upgrades.entrySet()) {
                        if (!(entry.getValue() instanceof JsonArray chain)) continue;
                        List<String> ids = new ArrayList<>();
                        for (JsonElement element : chain) {
                            // A non-string element throws here, which ends the whole read at the
                            // catch below; chains already put are still published.
                            ids.add(element.getAsString().toUpperCase(Locale.ROOT));
                        }
                        // Both the key and the chain ids are upper-cased to match the catalog.
                        chains.put(entry.getKey().toUpperCase(Locale.ROOT), List.copyOf(ids));
                    }
                }
                if (misc.get("ignored_talisman") instanceof JsonArray ids) {
                    for (JsonElement element : ids) {
                        skip.add(element.getAsString().toUpperCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignore) {
            // A malformed misc file leaves the tables with whatever was read.
        }

        upgrades = Map.copyOf(chains);
        ignored = Set.copyOf(skip);
        version++;
    }

    /**
     * The family this id belongs to, falling back to an id prefix for abicases and otherwise to the
     * id itself.
     */
    static String family(String accessoryId) {
        AccessoriesHelper.Accessory accessory = AccessoriesHelper.ACCESSORY_DATA.get(accessoryId);
        if (accessory != null && accessory.family().isPresent()) return accessory.family().get();
        // Every ABICASE id without repo family data collapses into one family, so only one case
        // counts.
        if (accessoryId.startsWith("ABICASE")) return "ABICASE";
        return accessoryId;
    }

    /** The accessory's tier within its family, or 0 when it is unknown. */
    static int tier(String accessoryId) {
        AccessoriesHelper.Accessory accessory = AccessoriesHelper.ACCESSORY_DATA.get(accessoryId);
        return accessory != null ? accessory.tier() : 0;
    }

    /** The MP an accessory gives at the given rarity; 0 for an unknown rarity. */
    static int magicalPower(String accessoryId, SkyblockItemRarity rarity) {
        if (rarity == SkyblockItemRarity.UNKNOWN) return 0;
        int mp = rarity.getMP();
        // Hegemony is worth double at every tier, so doubling its whole value keeps that fact here
        // instead of in every consumer.
        return accessoryId.equals("HEGEMONY_ARTIFACT") ? mp * 2 : mp;
    }
}
