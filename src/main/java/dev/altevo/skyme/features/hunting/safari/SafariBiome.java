/*
 * Lists the Safari's biomes, each with a plain name and a colour-coded name. currentArea finds the
 * biome by searching the scoreboard area for the plain name, and shards() collects the SafariShard
 * constants that point back to this biome.
 */
package dev.altevo.skyme.features.hunting.safari;

import dev.altevo.skyme.features.mining.MiningUtil;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The Safari's biomes; the current one is the scoreboard area naming it. */
enum SafariBiome {
    CAVERN("Cavern", "§8Cavern"),
    FOREST("Forest", "§2Forest"),
    HAUNTED("Haunted", "§5Haunted"),
    ICY("Icy", "§bIcy");

    final String displayName;
    final String formattedName;

    SafariBiome(String displayName, String formattedName) {
        this.displayName = displayName;
        this.formattedName = formattedName;
    }

    /**
     * Builds a new list on each call, in SafariShard declaration order.
     */
    List<SafariShard> shards() {
        List<SafariShard> shards = new ArrayList<>();
        for (SafariShard shard : SafariShard.values()) {
            if (shard.biome == this) shards.add(shard);
        }
        return shards;
    }

    /**
     * Null both outside the Safari and when the area text contains none of the biome names; a
     * substring match means extra text around the name still counts.
     */
    static @Nullable SafariBiome currentArea() {
        if (!MiningUtil.isInSafari()) return null;
        String area = MiningUtil.area();
        for (SafariBiome biome : values()) {
            if (area.contains(biome.displayName)) return biome;
        }
        return null;
    }
}
