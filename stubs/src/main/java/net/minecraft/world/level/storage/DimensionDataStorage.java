// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, kept in memory.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) { return (T) cache.get(name); }

    public synchronized void set(String name, SavedData data) { cache.put(name, data); }
}
