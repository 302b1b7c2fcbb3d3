package dev.altevo.skyme.features.fishing.skyhanni;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Sea creature data from the SkyHanni {@code SeaCreatures} repo constant: matching a fishing chat
 * message (the main message and any listed alternates) to a creature, resolving it by name, and the
 * variant grouping of the fishing mobs.
 */
public final class ShSeaCreatures {

    public static final String REPO_CONSTANT = "SeaCreatures";

    /** One sea creature: its name, chat colour, rarity, and whether it is rare. */
    public record SeaCreature(String name, String chatColor, String rarity, boolean rare) {

        /** The formatted display name: chat colour, bold if rare, then the name. */
        public String displayName() {
            return chatColor + (rare ? "§l" : "") + name;
        }
    }

    private ShSeaCreatures() {
    }

    public static void init() {
        MiscRepo.registerSkyHanniConstant(REPO_CONSTANT);
        MiscRepo.init();
    }

    private static @Nullable JsonObject source;
    private static Map<String, SeaCreature> byMessage = Map.of();
    private static Map<String, SeaCreature> byName = Map.of();
    /** Variant name → its creatures' bare names, in repo order. */
    private static Map<String, List<String>> variants = Map.of();

    /**
     * Rebuilds only when the repo hands back a different object than last time (identity, not
     * content), so repeated lookups reuse the maps. A null constant yields empty maps.
     */
    private static void refresh() {
        JsonObject current = MiscRepo.getConstant(REPO_CONSTANT);
        if (current == source) {
            return;
        }
        source = current;

        // Built into locals and swapped in at the end, so readers never see half-filled maps.
        Map<String, SeaCreature> builtMessage = new HashMap<>();
        Map<String, SeaCreature> builtName = new HashMap<>();
        Map<String, List<String>> builtVariants = new LinkedHashMap<>();
        if (current != null) {
            for (Map.Entry<String, JsonElement> variant : current.entrySet()) {
                if (!(variant.getValue() instanceof JsonObject variantObj)) {
                    continue;
                }
                List<String> variantNames = new ArrayList<>();
                // Registered before the creatures are read, so a variant without a sea_creatures
                // object still appears with an empty list.
                builtVariants.put(variant.getKey(), variantNames);
                String chatColor = variantObj.has("chat_color") ? variantObj.get("chat_color").getAsString() : "";
                if (!(variantObj.get("sea_creatures") instanceof JsonObject seaCreatures)) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> creatureEntry : seaCreatures.entrySet()) {
                    if (!(creatureEntry.getValue() instanceof JsonObject creatureData)) {
                        continue;
                    }
                    // Missing rarity defaults to COMMON and missing rare to false.
                    String rarity = creatureData.has("rarity") ? creatureData.get("rarity").getAsString() : "COMMON";
                    boolean rare = creatureData.has("rare") && creatureData.get("rare").getAsBoolean();
                    SeaCreature creature = new SeaCreature(creatureEntry.getKey(), chatColor, rarity, rare);
                    if (creatureData.has("chat_message")) {
                        // A message shared by several creatures maps to the last one read;
                        // alternates below overwrite the same way.
                        builtMessage.put(creatureData.get("chat_message").getAsString(), creature);
                    }
                    if (creatureData.get("alternate_messages") != null
                            && creatureData.get("alternate_messages").isJsonArray()) {
                        for (JsonElement alt : creatureData.getAsJsonArray("alternate_messages")) {
                            builtMessage.put(alt.getAsString(), creature);
                        }
                    }
                    // A name repeated across variants keeps the last creature here but is listed
                    // in every variant it appears in.
                    builtName.put(creatureEntry.getKey(), creature);
                    variantNames.add(creatureEntry.getKey());
                }
            }
        }
        byMessage = builtMessage;
        byName = builtName;
        variants = builtVariants;
    }

    /** The creature whose chat message (main or an alternate) equals {@code message}, or null. */
    public static @Nullable SeaCreature fromMessage(String message) {
        refresh();
        return byMessage.get(message);
    }

    /** The main (or first known) catch message of the creature with this bare name, or null. */
    public static @Nullable String messageOf(String name) {
        refresh();
        for (Map.Entry<String, SeaCreature> entry : byMessage.entrySet()) {
            if (entry.getValue().name().equals(name)) return entry.getKey();
        }
        return null;
    }

    /** The creature with this exact bare name, or null. */
    public static @Nullable SeaCreature byName(String name) {
        refresh();
        return byName.get(name);
    }

    /** Variant name → the bare names of its creatures. */
    public static Map<String, List<String>> variants() {
        refresh();
        return variants;
    }

    /** Every known fishing-mob bare name, across all variants. */
    public static Set<String> allFishingMobs() {
        refresh();
        // View of the map from the last rebuild; a later rebuild swaps in a new map and leaves
        // this set unchanged.
        return byName.keySet();
    }
}
