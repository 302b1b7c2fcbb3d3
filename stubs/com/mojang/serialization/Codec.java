// Stand-in for DataFixerUpper's Codec (library not available here): decodes a value from and encodes it to any DynamicOps format.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Every codec here converts its input to JSON before reading and converts JSON back after writing,
 * whatever the format. The library's codecs read and write each format directly.
 */
public interface Codec<A> {
    Codec<String> STRING = ofJson(json -> json.getAsJsonPrimitive().getAsString(), JsonPrimitive::new);
    /**
     * Gson's getAsInt also parses a string primitive such as "5", so this INT accepts it, while
     * the library's Codec.INT gives an error for anything that is not a number.
     */
    Codec<Integer> INT = ofJson(json -> json.getAsJsonPrimitive().getAsInt(), JsonPrimitive::new);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    /** A map of any size, written as an object; each key is encoded by the key codec as a string. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return ofJson(json -> {
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(keyCodec.parse(JsonOps.INSTANCE, new JsonPrimitive(entry.getKey())).getOrThrow(),
                        valueCodec.parse(JsonOps.INSTANCE, entry.getValue()).getOrThrow());
            }
            return map;
        }, map -> {
            JsonObject object = new JsonObject();
            map.forEach((key, value) -> object.add(keyCodec.encodeStart(JsonOps.INSTANCE, key).getOrThrow().getAsString(),
                    valueCodec.encodeStart(JsonOps.INSTANCE, value).getOrThrow()));
            return object;
        });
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
