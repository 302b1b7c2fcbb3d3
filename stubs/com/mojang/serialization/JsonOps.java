// Stand-in for DataFixerUpper's JsonOps (library not available here): DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Only the plain instance exists here; the library's JsonOps also offers a compressed one.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isString()
                ? DataResult.success(primitive.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // Booleans are rejected here, while the library's JsonOps reads true and false as 1 and 0.
        return input instanceof JsonPrimitive primitive && primitive.isNumber()
                ? DataResult.success(primitive.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        // Numbers are rejected here, while the library's JsonOps reads a nonzero number as true.
        return input instanceof JsonPrimitive primitive && primitive.isBoolean()
                ? DataResult.success(primitive.getAsBoolean()) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) {
            return DataResult.error(() -> "Not a list: " + input);
        }
        List<JsonElement> values = new ArrayList<>();
        array.forEach(values::add);
        return DataResult.success(values);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, JsonElement> values = new LinkedHashMap<>();
        object.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return DataResult.success(values);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
