/*
 * Holds a fixed island table and indexes it twice when the class loads, once by type and once by
 * mode, so byType and byMode are single map lookups after case normalization. Both maps are filled
 * only in the static block and never changed afterwards, so callers need no setup call. When two
 * islands share a mode, byMode returns the one listed earlier, while byType still reaches every
 * island because each type in the list is distinct.
 */
package dev.altevo.skyme.features.itemlist.data;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The SkyBlock islands with their warp targets. Lookups by type are uppercase, lookups by
 * mode lowercase.
 */
public final class Islands {

    /**
     * @param warp the warp key (null if the island cannot be warped to, such as
     *             "Dark Auction")
     */
    public record Island(String type, String mode, String displayName, @Nullable String warp) {

    }

    /**
     * The order of this list decides the mode index, because the first island with a given mode
     * wins. Two entries share the warp key "base", but warps are not indexed, so that causes no
     * collision.
     */
    private static final List<Island> ISLANDS = List.of(
        new Island("PRIVATE_ISLAND", "dynamic", "Private Island", "home"),
        new Island("HUB", "hub", "Hub", "hub"),
        new Island("DUNGEON_HUB", "dungeon_hub", "Dungeon Hub", "dungeon_hub"),
        new Island("THE_FARMING_ISLANDS", "farming_1", "The Farming Islands", "barn"),
        new Island("GARDEN", "garden", "Garden", "garden"),
        new Island("THE_PARK", "foraging_1", "The Park", "park"),
        new Island("GALATEA", "foraging_2", "Galatea", "galatea"),
        new Island("TORRHUS_CANYON", "foraging_3", "Torrhus Canyon", "torrhus"),
        new Island("SAFARI", "safari", "Safari", "safari"),
        new Island("SPIDER_DEN", "combat_1", "Spider's Den", "spider"),
        new Island("THE_END", "combat_3", "The End", "end"),
        new Island("CRIMSON_ISLE", "crimson_isle", "Crimson Isle", "nether"),
        new Island("GOLD_MINES", "mining_1", "Gold Mine", "gold"),
        new Island("DEEP_CAVERNS", "mining_2", "Deep Caverns", "deep"),
        new Island("DWARVEN_MINES", "mining_3", "Dwarven Mines", "mines"),
        new Island("GLACITE_TUNNELS", "mining_3", "Glacite Tunnels", "base"),
        new Island("MINESHAFT", "mineshaft", "Glacite Mineshafts", "base"),
        new Island("CRYSTAL_HOLLOWS", "crystal_hollows", "Crystal Hollows", "crystals"),
        new Island("THE_RIFT", "rift", "The Rift", "rift"),
        new Island("BACKWATER_BAYOU", "fishing_1", "Backwater Bayou", "backwater"),
        new Island("LOTUS_ATOLL", "lotus_atoll", "Lotus Atoll", "lotus"),
        new Island("WINTER", "winter", "Jerry's Workshop", "workshop"),
        new Island("KUUDRA_ARENA", "kuudra", "Kuudra's Hollow", "kuudra"),
        new Island("DARK_AUCTION", "dark_auction", "Dark Auction", null)
    );

    private static final Map<String, Island> BY_TYPE = new HashMap<>();
    private static final Map<String, Island> BY_MODE = new HashMap<>();

    static {
        // The Glacite Tunnels share mining_3 with the Dwarven Mines: the island listed first
        // (the Dwarven Mines) keeps the mode.
        for (Island island : ISLANDS) {
            // put would overwrite a duplicate type, but every type here is unique, so each island
            // gets its own entry.
            BY_TYPE.put(island.type(), island);
            BY_MODE.putIfAbsent(island.mode(), island);
        }
    }

    private Islands() {
    }

    /**
     * The input is upper-cased first, so "hub" finds HUB. A null or unknown type returns null
     * instead of throwing.
     */
    public static @Nullable Island byType(@Nullable String type) {
        return type == null ? null : BY_TYPE.get(type.toUpperCase(Locale.ROOT));
    }

    /**
     * The input is lower-cased first, so "MINING_3" returns the Dwarven Mines entry, never the
     * Glacite Tunnels.
     */
    public static @Nullable Island byMode(@Nullable String mode) {
        return mode == null ? null : BY_MODE.get(mode.toLowerCase(Locale.ROOT));
    }

}
