package dev.altevo.skyme.features.kuudra.profit;

import java.util.Objects;
import java.util.OptionalDouble;

import org.jspecify.annotations.Nullable;

public final class KuudraPrices {
    /**
     * Default source, so lookups before setSource return empty instead of failing.
     */
    private static final KuudraPriceSource NONE = apiId -> OptionalDouble.empty();
    /**
     * Replaced globally by setSource. All callers see the new source on their next lookup.
     */
    private static KuudraPriceSource source = NONE;

    private KuudraPrices() {}

    /** Null reverts to the no-op source (every lookup returns empty). */
    public static void setSource(@Nullable KuudraPriceSource priceSource) {
        source = priceSource != null ? priceSource : NONE;
    }

    /** Null or empty ids skip the source call so callers can pass unresolved ids freely. */
    public static OptionalDouble getItemPrice(@Nullable String apiId) {
        if (apiId == null || apiId.isEmpty()) {
            return OptionalDouble.empty();
        }
        // A null result from the source is treated as empty.
        return Objects.requireNonNullElse(source.getItemPrice(apiId), OptionalDouble.empty());
    }
}
