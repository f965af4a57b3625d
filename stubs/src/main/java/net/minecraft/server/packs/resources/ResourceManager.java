// Stand-in for Minecraft's ResourceManager: finds the files of the loaded packs by id.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under the folder, keyed by its full id (folder and extension kept), in id order. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    default Resource getResourceOrThrow(ResourceLocation id) throws java.io.FileNotFoundException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }

    /** No packs: finds nothing. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }

        @Override
        public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) { return Map.of(); }
    }
}
