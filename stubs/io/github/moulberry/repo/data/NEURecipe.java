// Stand-in for the NEU item-repo parser (library not available here): a recipe of the repo with its inputs and outputs.
package io.github.moulberry.repo.data;

import java.util.Collection;

public interface NEURecipe {
    Collection<NEUIngredient> getAllInputs();

    Collection<NEUIngredient> getAllOutputs();
}
