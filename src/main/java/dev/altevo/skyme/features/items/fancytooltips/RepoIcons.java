package dev.altevo.skyme.features.items.fancytooltips;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Resolves a repo item ({@code NEU} generated stack) by display name. */
final class RepoIcons {

    /** An id with no baked model; whatever the model manager returns for it is
     * the "missing model" that other lookups are compared against. */
    private static final Identifier MISSING_MODEL_PROBE = SkyMe.id("fancytooltips_missing_model_probe");

    private static Map<String, ItemStack> byName = Map.of();
    private static int indexedGeneration = Integer.MIN_VALUE;
    private static final Map<String, ItemStack> RESOLVED = new HashMap<>();

    private RepoIcons() {}

    /** Resolves the stack for {@code name}, or {@code null} when the repo has
     * no such item (repo still loading, or a display name the repo does not
     * know). Lookups are only cached once the repo index is non-empty. */
    static @Nullable ItemStack byName(String name) {
        // Refresh runs before the cache lookup, so a new repo generation clears stale cached
        // stacks first.
        refresh();
        String key = name.strip().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return null;
        ItemStack stack = RESOLVED.get(key);
        if (stack == null) {
            ItemStack match = byName.get(key);
            // A trailing " part" (5 chars) is retried without it, e.g. "foo part" falls back to
            // "foo".
            if (match == null && key.endsWith(" part")) match = byName.get(key.substring(0, key.length() - 5));
            stack = match == null ? ItemStack.EMPTY : drawable(match);
            // Misses are cached as EMPTY too, but only once the index has items; while the repo is
            // still loading nothing is cached, so a later call can still find the item.
            if (!byName.isEmpty()) RESOLVED.put(key, stack);
        }
        return stack.isEmpty() ? null : stack;
    }

    private static void refresh() {
        int generation = NeuItemStacks.generation();
        // An empty index is never treated as current, so an empty repo is retried on every call.
        if (generation == indexedGeneration && !byName.isEmpty()) return;
        Map<String, ItemStack> items = NeuItemStacks.allItems();
        // An empty repo leaves the old index and generation in place.
        if (items.isEmpty()) return;

        Map<String, ItemStack> indexed = new HashMap<>();
        for (Map.Entry<String, ItemStack> entry : items.entrySet()) {
            // Same normalization as the lookup key: stripped and lowercased in the root locale.
            String hoverName = entry.getValue().getHoverName().getString().strip().toLowerCase(Locale.ROOT);
            if (hoverName.isEmpty()) continue;
            // Ids containing ';' never replace an already indexed name.
            if (!indexed.containsKey(hoverName) || !entry.getKey().contains(";")) indexed.put(hoverName, entry.getValue());
        }
        byName = indexed;
        indexedGeneration = generation;
        // Cached stacks belong to the old index and must not outlive it.
        RESOLVED.clear();
    }

    /** A stack whose item model does not exist gets a copy with the model
     * dropped, so it draws like its base item. */
    private static ItemStack drawable(ItemStack stack) {
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        if (model != null && !modelExists(model)) {
            // Copy so the shared indexed stack keeps its model component.
            ItemStack copy = stack.copy();
            copy.remove(DataComponents.ITEM_MODEL);
            return copy;
        }
        return stack;
    }

    private static boolean modelExists(Identifier model) {
        try {
            ModelManager modelManager = Minecraft.getInstance().getModelManager();
            // Reference comparison: any id that resolves to the same object as the probe has no
            // baked model.
            return modelManager.getItemModel(model) != modelManager.getItemModel(MISSING_MODEL_PROBE);
        } catch (Exception e) {
            // Any failure counts as a missing model, so the stack draws as its base item.
            return false;
        }
    }
}
