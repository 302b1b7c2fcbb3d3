// Stand-in for DataFixerUpper's Dynamic (library not available here): a value together with the DynamicOps that reads it.
package com.mojang.serialization;

import java.util.Map;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The named field of a map value; empty when absent or when this is no map. */
    public OptionalDynamic<T> get(String key) {
        DataResult<Map<String, T>> map = ops.getMap(value);
        T field = map.isSuccess() ? map.getOrThrow().get(key) : null;
        return new OptionalDynamic<>(ops, field == null ? null : new Dynamic<>(ops, field));
    }

    public String asString(String fallback) {
        return ops.getStringValue(value).result().orElse(fallback);
    }

    public int asInt(int fallback) {
        return ops.getNumberValue(value).result().map(Number::intValue).orElse(fallback);
    }

    /**
     * Converts even when out is this value's own format, while the library returns this Dynamic
     * unchanged in that case.
     */
    public <U> Dynamic<U> convert(DynamicOps<U> out) {
        return new Dynamic<>(out, ops.convertTo(out, value));
    }
}
