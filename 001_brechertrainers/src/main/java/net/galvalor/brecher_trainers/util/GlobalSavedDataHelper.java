/*
 * Returns one named SavedData from the overworld's data storage: the cached instance if present,
 * otherwise one loaded from disk with loader, otherwise a new one from constructor, so every
 * dimension shares one copy.
 */
package net.galvalor.brecher_trainers.util;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GlobalSavedDataHelper {
    private GlobalSavedDataHelper() {}

    public static <T extends SavedData> T get(
        MinecraftServer server,
        String dataName,
        Supplier<T> constructor,
        BiFunction<CompoundTag, HolderLookup.Provider, T> loader
    ) {
        // The Factory is given no DataFixTypes, so stored tags are not run through data fixing.
        return server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(constructor, loader, null),
            dataName
        );
    }
}
