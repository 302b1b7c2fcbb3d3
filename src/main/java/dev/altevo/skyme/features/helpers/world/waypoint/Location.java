/*
 * Maps the mode string the server reports to a fixed set of islands, each with that id and a name
 * for display. from scans the constants in declaration order and falls back to UNKNOWN for any
 * string it does not match; current applies it only while the player is on SkyBlock and otherwise
 * returns UNKNOWN.
 */
package dev.altevo.skyme.features.helpers.world.waypoint;

import dev.altevo.skyme.util.SkyblockState;

/** SkyBlock islands, by the server's mode id; the current one comes from the location state. */
public enum Location {
    PRIVATE_ISLAND("dynamic", "Private Island"),
    GARDEN("garden", "Garden"),
    HUB("hub", "Hub"),
    THE_FARMING_ISLANDS("farming_1", "The Farming Islands"),
    THE_PARK("foraging_1", "The Park"),
    GALATEA("foraging_2", "Galatea"),
    SPIDERS_DEN("combat_1", "Spider's Den"),
    THE_END("combat_3", "The End"),
    CRIMSON_ISLE("crimson_isle", "Crimson Isle"),
    GOLD_MINE("mining_1", "Gold Mine"),
    DEEP_CAVERNS("mining_2", "Deep Caverns"),
    DWARVEN_MINES("mining_3", "Dwarven Mines"),
    CRYSTAL_HOLLOWS("crystal_hollows", "Crystal Hollows"),
    GLACITE_MINESHAFTS("mineshaft", "Glacite Mineshafts"),
    DUNGEON_HUB("dungeon_hub", "Dungeon Hub"),
    DUNGEON("dungeon", "Dungeons"),
    KUUDRA("kuudra", "Kuudra"),
    THE_RIFT("rift", "The Rift"),
    BACKWATER_BAYOU("fishing_1", "Backwater Bayou"),
    JERRYS_WORKSHOP("winter", "Jerry's Workshop"),
    DARK_AUCTION("dark_auction", "Dark Auction"),
    UNKNOWN("unknown", "Unknown");

    /**
     * Public because waypoint groups store this id as their island key and compare it with the
     * current island's id.
     */
    public final String id;
    private final String displayName;

    Location(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Exact, case-sensitive match: "mining_3" gives DWARVEN_MINES, while "Mining_3" or null gives
     * UNKNOWN.
     */
    public static Location from(String mode) {
        for (Location location : values()) {
            if (location.id.equals(mode)) return location;
        }
        return UNKNOWN;
    }

    public static Location current() {
        return SkyblockState.isOnSkyblock() ? from(SkyblockState.mode()) : UNKNOWN;
    }

    /**
     * Returns the display name so the constant reads well wherever it is shown as text, for
     * example in a config selector.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
