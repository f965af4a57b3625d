// Stand-in for Minecraft's DataComponentPatch: the components a stack sets over its item's defaults (compared and hashed by value).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    public DataComponentPatch(Map<DataComponentType<?>, Object> values) { this.values = new LinkedHashMap<>(values); }

    /**
     * An untouched type gives empty here; the game gives null and keeps empty for a removed
     * component.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return Optional.ofNullable((T) values.get(type)); }

    public boolean isEmpty() { return values.isEmpty(); }

    public int size() { return values.size(); }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPatch other && values.equals(other.values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
