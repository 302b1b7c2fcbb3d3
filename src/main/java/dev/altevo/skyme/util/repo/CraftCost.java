/*
 * A single static check for whether a repository recipe can be priced from its inputs; it holds no
 * state.
 */
package dev.altevo.skyme.util.repo;

import io.github.moulberry.repo.data.NEUCraftingRecipe;
import io.github.moulberry.repo.data.NEUForgeRecipe;
import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEURecipe;

/** Which repository recipes a craft cost can be worked out from. */
public final class CraftCost {
    private CraftCost() {
    }

    /**
     * A crafting-table or forge recipe with at least one real input and an output; shop, drop and
     * upgrade recipes do not make the item from parts.
     */
    public static boolean isValidRecipe(NEURecipe recipe) {
        // Only crafting-table and forge recipes get past this; every other recipe type is rejected
        // before its inputs are read.
        if (!(recipe instanceof NEUCraftingRecipe) && !(recipe instanceof NEUForgeRecipe)) {
            return false;
        }
        boolean hasInput = false;
        // One input that is not the empty sentinel is enough, so a recipe whose inputs are all
        // empty fails.
        for (NEUIngredient input : recipe.getAllInputs()) {
            if (!NEUIngredient.SENTINEL_EMPTY.equals(input.getItemId())) {
                hasInput = true;
                break;
            }
        }
        // A recipe also needs at least one output.
        return hasInput && !recipe.getAllOutputs().isEmpty();
    }
}
