// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by slot; ids are numbered per class hierarchy.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Object[] values;
    private final EntityDataSerializer<?>[] serializers;
    /**
     * This stub sets the flag but never clears it, unlike Minecraft, where packing the dirty
     * values resets it.
     */
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Object[] values, EntityDataSerializer<?>[] serializers) {
        this.entity = entity;
        this.values = values;
        this.serializers = serializers;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            int parentMax = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) {
                    parentMax = ID_POOL.get(c);
                    break;
                }
            }
            id = parentMax + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id >= values.length || serializers[id] == null) throw new IllegalArgumentException("Unknown data id " + id + " for " + entity);
        return (T) values[id];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        T old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values[accessor.id()] = accessor.serializer().copy(value);
            dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataSerializer<?>> serializers = new HashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (serializers.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            values.put(id, value);
            serializers.put(id, accessor.serializer());
            return this;
        }

        public SynchedEntityData build() {
            // Ids that were never defined stay null gaps here and fail only when get reads them,
            // whereas Minecraft's builder throws at build for any undefined id.
            int size = serializers.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] v = new Object[size];
            EntityDataSerializer<?>[] s = new EntityDataSerializer<?>[size];
            values.forEach((id, value) -> v[id] = value);
            serializers.forEach((id, serializer) -> s[id] = serializer);
            return new SynchedEntityData(entity, v, s);
        }
    }
}
