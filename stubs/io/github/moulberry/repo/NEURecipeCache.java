// Stand-in for the NEU item-repo parser (library not available here): every item's recipes, indexed by the ids they produce; rebuilt on each reload.
package io.github.moulberry.repo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.NEURecipe;

public final class NEURecipeCache {
    private final NEURepository repository;
    private volatile Map<String, Set<NEURecipe>> recipes = Map.of();

    private NEURecipeCache(NEURepository repository) {
        this.repository = repository;
    }

    public static NEURecipeCache forRepo(NEURepository repository) {
        NEURecipeCache cache = new NEURecipeCache(repository);
        repository.registerReloadListener(cache::rebuild);
        return cache;
    }

    /**
     * Indexes outputs only; the NEU library's cache also indexes each recipe by its inputs as
     * usages.
     */
    private void rebuild() {
        Map<String, Set<NEURecipe>> byOutput = new HashMap<>();
        for (NEUItem item : repository.getItems().getItems().values()) {
            for (NEURecipe recipe : item.getRecipes()) {
                for (NEUIngredient output : recipe.getAllOutputs()) {
                    if (!NEUIngredient.SENTINEL_EMPTY.equals(output.getItemId())) {
                        byOutput.computeIfAbsent(output.getItemId(), id -> new LinkedHashSet<>()).add(recipe);
                    }
                }
            }
        }
        recipes = Collections.unmodifiableMap(byOutput);
    }

    /** Output item id to the recipes producing it. */
    public Map<String, Set<NEURecipe>> getRecipes() {
        return recipes;
    }
}
