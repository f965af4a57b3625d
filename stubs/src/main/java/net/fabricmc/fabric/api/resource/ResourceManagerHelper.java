// Stand-in for Fabric API's ResourceManagerHelper: mods add identified reload listeners to the client's resource reload or the server's data reload.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {}

    public static synchronized ResourceManagerHelper get(PackType type) { return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper()); }

    /** A listener id may register once. */
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        ResourceLocation id = listener.getFabricId();
        for (IdentifiableResourceReloadListener existing : listeners) {
            if (existing.getFabricId().equals(id)) throw new IllegalStateException("Tried to register resource reload listener " + id + " twice!");
        }
        listeners.add(listener);
    }

    /** The listeners in registration order, as the reload runs them. */
    public synchronized List<IdentifiableResourceReloadListener> getListeners() { return List.copyOf(listeners); }
}
