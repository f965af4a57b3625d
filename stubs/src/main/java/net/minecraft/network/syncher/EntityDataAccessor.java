// Stand-in for Minecraft's EntityDataAccessor: a synced data slot id with its value kind.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }

    public EntityDataSerializer<T> getSerializer() { return serializer; }

    @Override
    public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> other && other.id == id; }

    @Override
    public int hashCode() { return id; }
}
