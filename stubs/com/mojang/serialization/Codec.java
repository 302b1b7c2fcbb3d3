// Stand-in for DataFixerUpper's Codec (library not available here): decodes a value from and encodes it to any DynamicOps format.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    /**
     * A codec that works on JSON: other formats are converted to JSON before reading and from JSON
     * after writing. A reader or writer failure becomes an error result.
     */
    static <A> Codec<A> ofJson(Function<JsonElement, A> reader, Function<A, JsonElement> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                try {
                    A value = reader.apply(ops.convertTo(JsonOps.INSTANCE, input));
                    return value == null ? DataResult.error(() -> "Cannot read " + input) : DataResult.success(value);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                try {
                    return DataResult.success(JsonOps.INSTANCE.convertTo(ops, writer.apply(value)));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        };
    }
}
