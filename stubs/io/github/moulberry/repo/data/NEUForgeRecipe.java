// Stand-in for the NEU item-repo parser (library not available here): a Forge recipe (inputs, output, duration in seconds).
package io.github.moulberry.repo.data;

import java.util.Collection;
import java.util.List;

public final class NEUForgeRecipe implements NEURecipe {
    private final List<NEUIngredient> inputs;
    private final NEUIngredient outputStack;
    private final int duration;

    public NEUForgeRecipe(List<NEUIngredient> inputs, NEUIngredient outputStack, int duration) {
        this.inputs = inputs;
        this.outputStack = outputStack;
        this.duration = duration;
    }

    public List<NEUIngredient> getInputs() {
        return inputs;
    }

    public NEUIngredient getOutputStack() {
        return outputStack;
    }

    /** Seconds the Forge takes. */
    public int getDuration() {
        return duration;
    }

    @Override
    public Collection<NEUIngredient> getAllInputs() {
        return inputs;
    }

    @Override
    public Collection<NEUIngredient> getAllOutputs() {
        return List.of(outputStack);
    }
}
