// Stand-in for Fabric Loader's implementation: reads every fabric.mod.json on the classpath (plus the built-in mods a host provides) and makes entrypoint objects.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoaderImpl implements FabricLoader {
    private static volatile FabricLoaderImpl instance;

    /** One mod: its metadata file as read. */
    public record Mod(String id, String version, String name, JsonObject json) implements ModContainer, ModMetadata, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public String getId() { return id; }
        @Override public Version getVersion() { return this; }
        @Override public String getName() { return name; }
        @Override public String getFriendlyString() { return version; }
    }

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, Object> entrypointObjects = new HashMap<>();
    private final ClassLoader loader;
    private final EnvType env;
    private final Path gameDir;

    private FabricLoaderImpl(ClassLoader loader, EnvType env, Path gameDir) {
        this.loader = loader;
        this.env = env;
        this.gameDir = gameDir;
    }

    public static FabricLoader instance() {
        FabricLoaderImpl current = instance;
        if (current == null) throw new IllegalStateException("Fabric Loader has not been set up (no host started)");
        return current;
    }

    /** What the loader does at launch: finds the mods (fabric.mod.json files of loader) and the built-in ones the host names. */
    public static FabricLoaderImpl setup(ClassLoader loader, EnvType env, Path gameDir, Map<String, String> builtInMods) {
        FabricLoaderImpl impl = new FabricLoaderImpl(loader, env, gameDir);
        builtInMods.forEach((id, version) -> impl.mods.put(id, new Mod(id, version, id, new JsonObject())));
        try {
            // A child-first loader lists its parent's copy of the same file too: each file counts once.
            Map<String, URL> files = new LinkedHashMap<>();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) files.putIfAbsent(url.toString(), url);
            for (URL url : files.values()) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    if (impl.mods.containsKey(id) && !impl.mods.get(id).json().isEmpty()) throw new IllegalStateException("Mod " + id + " is on the classpath twice");
                    impl.mods.put(id, new Mod(id, json.get("version").getAsString(), json.has("name") ? json.get("name").getAsString() : id, json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the mods' fabric.mod.json", e);
        }
        instance = impl;
        return impl;
    }

    /** The mods read from a fabric.mod.json (not the built-in ones). */
    public List<Mod> metadataMods() {
        List<Mod> found = new ArrayList<>();
        for (Mod mod : mods.values()) if (!mod.json().isEmpty()) found.add(mod);
        return found;
    }

    /** The class names under an entrypoint key, in mod order ("value" objects and plain strings both allowed). */
    public List<String> entrypointClasses(String key) {
        List<String> classes = new ArrayList<>();
        for (Mod mod : metadataMods()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            JsonArray list = entrypoints.getAsJsonArray(key);
            for (JsonElement e : list) classes.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return classes;
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : entrypointClasses(key)) {
            Object object = entrypointObjects.computeIfAbsent(className, this::instantiate);
            if (!type.isInstance(object)) throw new IllegalStateException("Entrypoint " + className + " of '" + key + "' is not a " + type.getName());
            result.add(type.cast(object));
        }
        return result;
    }

    /**
     * Fabric Loader's default language adapter also accepts a static field or method written as
     * Class::member and honours an entry's "adapter" key; this stub reads the whole "value" as a
     * class name and only calls its no-argument constructor.
     */
    private Object instantiate(String className) {
        try {
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    @Override
    public Collection<ModContainer> getAllMods() { return List.copyOf(mods.values()); }

    @Override
    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    @Override
    public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }

    @Override
    public EnvType getEnvironmentType() { return env; }

    @Override
    public Path getGameDir() { return gameDir; }

    /**
     * Fabric Loader creates the config folder when it does not exist yet; this stub only returns
     * the path and never creates it.
     */
    @Override
    public Path getConfigDir() { return gameDir.resolve("config"); }
}
