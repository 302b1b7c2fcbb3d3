/*
 * Supplies rift item icons and short guide hints from repo data. stack prefers the repo item and
 * otherwise uses a cached stack of the fallback item. hint reads a description map parsed from the
 * repo's rift guide file and reparses it once the repo generation changes. repoStamp joins both
 * generations into one number that callers can compare.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.rift;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Rift assets with live NEURepo/NeuItemStacks generations. */
final class RiftAssets {
    /**
     * One stack is made per fallback item and then reused on every later call.
     */
    private static final Map<Item, ItemStack> FALLBACKS = new ConcurrentHashMap<>();
    private static volatile @Nullable Map<String, String> guide;
    private static volatile int guideGeneration = -1;

    private RiftAssets() {}

    static ItemStack stack(RiftData.Icon icon) {
        ItemStack ns = icon.neuId() == null ? null : NeuItemStacks.getItemStack(icon.neuId());
        return ns != null && !ns.isEmpty()
            ? ns
            : FALLBACKS.computeIfAbsent(icon.fallback(), ItemStack::new);
    }

    static String hint(String key) {
        if (key.isEmpty()) return "";
        var loaded = guide;
        // The volatile guide is read once into a local, so the null check and the lookup use the
        // same map; loadGuide checks again under its lock.
        if (loaded == null || guideGeneration != NeuRepoManager.generation()) loaded = loadGuide();
        return loaded == null ? "" : loaded.getOrDefault(key, "");
    }

    static long repoStamp() {
        // The repo generation fills the high 32 bits and the item-stack generation the low 32,
        // masked so that a negative value cannot spread into the high half.
        return ((long) NeuRepoManager.generation() << 32)
            | (NeuItemStacks.generation() & 0xffffffffL);
    }

    static synchronized @Nullable Map<String, String> loadGuide() {
        int generation = NeuRepoManager.generation();
        if (guide != null && guideGeneration == generation) return guide;
        guide = null;
        try {
            var file = NeuRepoManager.file("constants/rift_guide.json");
            // With no file, the guide stays null and no generation is recorded, so each hint call
            // tries again.
            if (file == null) return null;
            var parsed = new HashMap<String, String>();
            try (var reader = Files.newBufferedReader(file.getFsPath())) {
                var root = JsonParser.parseReader(reader).getAsJsonObject();
                for (String category : root.keySet()) {
                    // Categories whose value is not an array are skipped.
                    if (!root.get(category).isJsonArray()) continue;
                    for (var element : root.getAsJsonArray(category)) {
                        // Entries without an id or a description are skipped, and a repeated id
                        // replaces the earlier description.
                        if (element instanceof JsonObject entry
                            && entry.get("id") instanceof JsonElement id
                            && entry.get("description") instanceof JsonElement description
                        ) parsed.put(id.getAsString(), description.getAsString());
                    }
                }
            }
            guide = parsed;
            guideGeneration = generation;
        } catch (Exception e) {
            // A read or parse failure stores an empty map under this generation, so hints stay
            // empty without retrying until the repo generation changes.
            guide = Map.of();
            guideGeneration = generation;
        }
        return guide;
    }
}
