// Stand-in for the NEU item-repo parser (library not available here): a Kat pet upgrade (input pet, output pet, items, coins, seconds).
package io.github.moulberry.repo.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NEUKatUpgradeRecipe implements NEURecipe {
    private final NEUIngredient input;
    private final NEUIngredient output;
    private final List<NEUIngredient> items;
    private final double coins;
    private final long seconds;

    public NEUKatUpgradeRecipe(NEUIngredient input, NEUIngredient output, List<NEUIngredient> items, double coins, long seconds) {
        this.input = input;
        this.output = output;
        this.items = items;
        this.coins = coins;
        this.seconds = seconds;
    }

    public NEUIngredient getInput() {
        return input;
    }

    public NEUIngredient getOutput() {
        return output;
    }

    public List<NEUIngredient> getItems() {
        return items;
    }

    public double getCoins() {
        return coins;
    }

    public long getSeconds() {
        return seconds;
    }

    @Override
    public Collection<NEUIngredient> getAllInputs() {
        List<NEUIngredient> all = new ArrayList<>();
        all.add(input);
        all.addAll(items);
        return all;
    }

    @Override
    public Collection<NEUIngredient> getAllOutputs() {
        return List.of(output);
    }
}
