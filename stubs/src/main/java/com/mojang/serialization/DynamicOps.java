// Stand-in for Mojang's DataFixerUpper, written for this project: a small working
// replacement covering only what the mod calls. It is not the real library.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Creates and reads the values of one serialized format (JSON, NBT, ...). */
public interface DynamicOps<T> {

    /** The "nothing" value, used as the starting prefix when encoding. */
    T empty();

    T createString(String value);

    T createInt(int value);

    T createLong(long value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /** A map value; the keys are values made by {@link #createString}. */
    T createMap(Map<T, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** Formats without a boolean type store it as a number: anything but 0 is true. */
    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);

    /** A copy of {@code map} (or a new map if it is {@link #empty()}) with one entry added. */
    DataResult<T> mergeToMap(T map, T key, T value);
}
