// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name, read from and written to <name>.dat in its data folder with NbtIo.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** Kept in memory only. */
    public DimensionDataStorage() { this(null, RegistryAccess.EMPTY); }

    /** Backed by dataFolder (null: memory only). */
    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    /** The cached data, else the data read from the file (cached from then on), else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = getDataFile(name);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            T data = factory.deserializer().apply(tag.getCompound("data"), registries);
            if (data != null) cache.put(name, data);
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    public synchronized void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes each dirty entry to its file and marks it clean. */
    public synchronized void save() {
        if (dataFolder == null) return;
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag tag = new CompoundTag();
            tag.put("data", data.save(new CompoundTag(), registries));
            tag.putInt("DataVersion", 3955);
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(tag, getDataFile(name));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save saved data " + name, e);
            }
            data.setDirty(false);
        });
    }

    private Path getDataFile(String name) { return dataFolder == null ? null : dataFolder.resolve(name + ".dat"); }
}
