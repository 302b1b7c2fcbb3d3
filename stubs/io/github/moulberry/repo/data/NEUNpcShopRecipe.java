// Stand-in for the NEU item-repo parser (library not available here): an NPC shop offer (costs, result).
package io.github.moulberry.repo.data;

import java.util.Collection;
import java.util.List;

public final class NEUNpcShopRecipe implements NEURecipe {
    private final List<NEUIngredient> cost;
    private final NEUIngredient result;

    public NEUNpcShopRecipe(List<NEUIngredient> cost, NEUIngredient result) {
        this.cost = cost;
        this.result = result;
    }

    public List<NEUIngredient> getCost() {
        return cost;
    }

    public NEUIngredient getResult() {
        return result;
    }

    @Override
    public Collection<NEUIngredient> getAllInputs() {
        return cost;
    }

    @Override
    public Collection<NEUIngredient> getAllOutputs() {
        return List.of(result);
    }
}
