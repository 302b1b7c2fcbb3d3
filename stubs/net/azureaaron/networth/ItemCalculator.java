// Stand-in for the networth library (library not available here): prices an item at its own price times its count, with no parts.
package net.azureaaron.networth;

import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.azureaaron.networth.data.ModifierValues;
import net.azureaaron.networth.data.SkyblockItemData;
import net.azureaaron.networth.item.SkyblockItemStack;

public final class ItemCalculator {
    private ItemCalculator() {}

    /**
     * Ignores itemData and modifiers, which the library uses to price upgrades.
     */
    public static NetworthResult calculate(SkyblockItemStack stack, ToDoubleFunction<String> prices,
            Map<String, SkyblockItemData> itemData, ModifierValues modifiers) {
        double base = prices.applyAsDouble(stack.itemId()) * stack.count();
        return new NetworthResult(base, base, List.of());
    }
}
