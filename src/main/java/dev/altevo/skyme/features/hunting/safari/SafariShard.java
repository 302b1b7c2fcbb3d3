/*
 * Ties each tracked Safari shard to its biome and resolves its item id and icon lazily, caching
 * both per constant in enum maps. internalName asks the attribute-shard data and falls back to
 * "SHARD_" plus the constant name; itemStack looks up its icon by that id. resetCache empties both
 * maps, so the next lookup resolves again; without it, values from before a repo reload stay in
 * use.
 */
package dev.altevo.skyme.features.hunting.safari;

import dev.altevo.skyme.features.misc.attribute.AttributeShardsData;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Safari critters whose shards the checklist follows, each with its biome; internal names and
 * icons come from the attribute-shard repo data and are cached until the repo reloads.
 */
enum SafariShard {
    GEMZIE("Gemzie", SafariBiome.CAVERN),
    MACAW("Macaw", SafariBiome.FOREST),
    DOOMSPIRAL("Doomspiral", SafariBiome.HAUNTED),
    WUMPA("Wumpa", SafariBiome.ICY);

    private static final Map<SafariShard, String> INTERNAL_NAMES = new EnumMap<>(SafariShard.class);
    private static final Map<SafariShard, ItemStack> STACKS = new EnumMap<>(SafariShard.class);

    final String displayName;
    final SafariBiome biome;

    SafariShard(String displayName, SafariBiome biome) {
        this.displayName = displayName;
        this.biome = biome;
    }

    /** The shard's item id (e.g. SHARD_WUMPA), from the repo when known. */
    String internalName() {
        // The fallback is cached too, so a shard missing from the data keeps, e.g., SHARD_WUMPA
        // until resetCache runs.
        return INTERNAL_NAMES.computeIfAbsent(this, shard -> {
            String id = AttributeShardsData.shardByDisplayName(shard.displayName);
            return id != null ? id : "SHARD_" + shard.name();
        });
    }

    String formattedName() {
        return "§f" + displayName;
    }

    ItemStack itemStack() {
        // A prismarine shard placeholder is cached in the same way when no repo icon exists.
        return STACKS.computeIfAbsent(this, shard -> {
            ItemStack stack = NeuItemStacks.getItemStack(shard.internalName());
            return stack != null ? stack : new ItemStack(Items.PRISMARINE_SHARD);
        });
    }

    /**
     * "  Wumpa Shard" is stripped, loses its " Shard" suffix and matches WUMPA. The suffix check
     * is case-sensitive, so "wumpa shard" keeps its whole text and matches nothing, though the
     * final compare ignores case.
     */
    static @Nullable SafariShard getByName(String name) {
        String clean = name.strip();
        if (clean.endsWith(" Shard")) clean = clean.substring(0, clean.length() - " Shard".length());
        for (SafariShard shard : values()) {
            if (shard.displayName.equalsIgnoreCase(clean)) return shard;
        }
        return null;
    }

    static void resetCache() {
        INTERNAL_NAMES.clear();
        STACKS.clear();
    }
}
