// Stand-in for DataFixerUpper's DynamicOps (library not available here): builds and reads one data format (JSON, NBT) as maps, lists and primitives.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** Copies a value of this format into another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (input == null) {
            return out.empty();
        }
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> converted.put(key, convertTo(out, value)));
            return out.createMap(converted);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) {
            List<U> converted = new ArrayList<>();
            for (T value : list.getOrThrow()) {
                converted.add(convertTo(out, value));
            }
            return out.createList(converted);
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            return out.createNumeric(number.getOrThrow());
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) {
            return out.createBoolean(bool.getOrThrow());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        return out.empty();
    }
}
