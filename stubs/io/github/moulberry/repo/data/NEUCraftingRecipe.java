// Stand-in for the NEU item-repo parser (library not available here): a 3x3 crafting recipe (slots A1..C3, output count).
package io.github.moulberry.repo.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class NEUCraftingRecipe implements NEURecipe {
    private final NEUIngredient[] inputs;
    private final NEUIngredient output;

    public NEUCraftingRecipe(NEUIngredient[] inputs, NEUIngredient output) {
        this.inputs = inputs;
        this.output = output;
    }

    /** The nine grid slots, row by row; empty slots hold the empty sentinel. */
    public NEUIngredient[] getInputs() {
        return inputs;
    }

    public NEUIngredient getOutput() {
        return output;
    }

    public int getOutputCount() {
        return (int) output.getAmount();
    }

    @Override
    public Collection<NEUIngredient> getAllInputs() {
        return Arrays.stream(inputs).filter(i -> !NEUIngredient.SENTINEL_EMPTY.equals(i.getItemId())).toList();
    }

    @Override
    public Collection<NEUIngredient> getAllOutputs() {
        return List.of(output);
    }
}
