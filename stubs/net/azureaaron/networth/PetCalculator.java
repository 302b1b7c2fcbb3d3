// Stand-in for the networth library (library not available here): prices a pet at the price of its type and tier, with no parts.
package net.azureaaron.networth;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.azureaaron.networth.data.ModifierValues;
import net.azureaaron.networth.item.PetInfo;

public final class PetCalculator {
    private PetCalculator() {}

    /**
     * The modifiers argument is ignored here, unlike in the library.
     */
    public static NetworthResult calculate(PetInfo pet, ToDoubleFunction<String> prices, ModifierValues modifiers) {
        double base = prices.applyAsDouble(pet.type() + ";" + pet.tier());
        return new NetworthResult(base, base, List.of());
    }
}
