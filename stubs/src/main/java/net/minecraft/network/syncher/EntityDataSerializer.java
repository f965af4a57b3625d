// Stand-in for Minecraft's EntityDataSerializer: the value kind of a synced data slot, with its copy rule.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    default T copy(T value) { return value; }
}
