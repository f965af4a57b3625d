// Stand-in for Fabric Loader's FabricLoader: the loaded mods, their entrypoints, the side and the game's folders.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() { return FabricLoaderImpl.instance(); }

    /** The objects of every mod's entrypoints under key, in mod order (each class made once). */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();

    EnvType getEnvironmentType();

    Path getGameDir();

    Path getConfigDir();
}
