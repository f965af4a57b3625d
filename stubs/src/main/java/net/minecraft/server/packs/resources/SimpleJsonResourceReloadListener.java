// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of one data folder.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Files are keyed by their id with the folder and ".json" taken off; unreadable ones are skipped. */
    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                // An empty file is kept as a null entry here, whereas Minecraft skips it.
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                // A duplicate keeps the first file and is only logged, whereas Minecraft keeps the
                // later file and throws.
                if (result.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class)
                    .error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return result;
    }
}
