package net.galvalor.brecher_trainers.badge;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Reloads badge definitions when resources are reloaded. Failure decisions
 * stay in BadgeDefinitionRegistry.
 */
public final class BadgeDefinitionReloadListener implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        // The summary is ignored here. A failed reload has already logged and kept the previous
        // definitions.
        BadgeDefinitionRegistry.reload(resourceManager);
    }
}
