// Stand-in for Mojang's DataFixerUpper, written for this project: a small working
// replacement covering only what the mod calls. It is not the real library.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.stream.Stream;

/** {@link DynamicOps} over gson trees. A JSON {@code null} field counts as absent. */
public final class JsonOps implements DynamicOps<JsonElement> {

    /**
     * This stub exposes only this one instance, whereas DataFixerUpper's JsonOps also provides a
     * COMPRESSED variant.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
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
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach((key, value) -> object.add(key.getAsString(), value));
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isString()
            ? DataResult.success(primitive.getAsString())
            : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isNumber()
            ? DataResult.success(primitive.getAsNumber())
            : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return DataResult.success(primitive.getAsBoolean());
        }
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray array
            ? DataResult.success(array.asList().stream())
            : DataResult.error(() -> "Not a JSON array: " + input);
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) {
            return DataResult.error(() -> "Not a JSON object: " + input);
        }
        return DataResult.success(key -> {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? null : value;
        });
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && !map.isJsonNull()) {
            return DataResult.error(() -> "Not a JSON object: " + map, map);
        }
        if (!(key instanceof JsonPrimitive primitive && primitive.isString())) {
            return DataResult.error(() -> "Key is not a string: " + key, map);
        }
        JsonObject merged = new JsonObject();
        if (map instanceof JsonObject object) {
            object.entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
        }
        merged.add(key.getAsString(), value);
        return DataResult.success(merged);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
