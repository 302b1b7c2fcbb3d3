/*
 * Lists the SkyBlock islands, each pairing the server's location mode string with a readable name
 * that toString returns for pickers. from() resolves either the mode or the constant name,
 * ignoring case, and falls back to UNKNOWN. current() feeds it the mode that SkyblockState
 * reports, so island-bound settings can be compared with where the player is standing.
 */
package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Locale;

/**
 * The SkyBlock islands that island-bound settings (the Fishing HUD, island HUD widgets, cloud and
 * weather scopes) are picked from. {@link #id} is the island's location mode as the server reports
 * it, so {@link #current()} is the island the player stands on.
 */
public enum FishingHudLocation {
    PRIVATE_ISLAND("dynamic", "Private Island"),
    HUB("hub", "Hub"),
    THE_FARMING_ISLANDS("farming_1", "The Farming Islands"),
    GARDEN("garden", "Garden"),
    THE_PARK("foraging_1", "The Park"),
    GALATEA("foraging_2", "Galatea"),
    TORRHUS_CANYON("foraging_3", "Torrhus Canyon"),
    SPIDERS_DEN("combat_1", "Spider's Den"),
    THE_END("combat_3", "The End"),
    CRIMSON_ISLE("crimson_isle", "Crimson Isle"),
    KUUDRAS_HOLLOW("kuudra", "Kuudra's Hollow"),
    GOLD_MINE("mining_1", "Gold Mine"),
    DEEP_CAVERNS("mining_2", "Deep Caverns"),
    DWARVEN_MINES("mining_3", "Dwarven Mines"),
    GLACITE_MINESHAFTS("mineshaft", "Glacite Mineshafts"),
    CRYSTAL_HOLLOWS("crystal_hollows", "Crystal Hollows"),
    BACKWATER_BAYOU("fishing_1", "Backwater Bayou"),
    JERRYS_WORKSHOP("winter", "Jerry's Workshop"),
    THE_RIFT("rift", "The Rift"),
    DUNGEON_HUB("dungeon_hub", "Dungeon Hub"),
    DUNGEON("dungeon", "Dungeon"),
    /**
     * The fallback entry; from() skips it while searching and returns it only when nothing else
     * matched.
     */
    UNKNOWN("", "Unknown");

    /** Where the Fishing HUD shows until the player picks islands: the islands people fish on. */
    public static final List<FishingHudLocation> DEFAULTS = List.of(HUB, THE_PARK, SPIDERS_DEN, CRIMSON_ISLE,
            BACKWATER_BAYOU, JERRYS_WORKSHOP, GALATEA, CRYSTAL_HOLLOWS);

    /** The server's location mode for this island. */
    public final String id;
    /**
     * Returned by toString, so lists and buttons show "Spider's Den" rather than SPIDERS_DEN.
     */
    private final String displayName;

    FishingHudLocation(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** The island for a location mode or constant name, any case; anything else is UNKNOWN. */
    public static FishingHudLocation from(String key) {
        for (FishingHudLocation location : values()) {
            // Matching on the constant name as well means "farming_1" and "THE_FARMING_ISLANDS"
            // both resolve to THE_FARMING_ISLANDS.
            if (location != UNKNOWN && (location.id.equalsIgnoreCase(key) || location.name().equalsIgnoreCase(key))) {
                return location;
            }
        }
        return UNKNOWN;
    }

    /** The island the player is on now. */
    public static FishingHudLocation current() {
        return from(SkyblockState.mode().toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return displayName;
    }
}
