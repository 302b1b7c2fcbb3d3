package dev.altevo.skyme.features.kuudra.profit;

import java.util.OptionalDouble;

/**
 * Price lookup for the chest-profit calculator, supplied via {@link KuudraPrices#setSource}.
 */
@FunctionalInterface
public interface KuudraPriceSource {

    /** Price of the item identified by {@code apiId}, or empty when it is unknown. */
    OptionalDouble getItemPrice(String apiId);
}
