/*
 * On each resource reload, clears SkinTextureManager's texture path caches. prepare does no work
 * and hands null to apply, which does the clearing on the apply step and logs it at debug level.
 */
package net.galvalor.brecher_trainers.client;

import com.mojang.logging.LogUtils;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;

import org.slf4j.Logger;

public class SkinCacheReloadListener extends SimplePreparableReloadListener<Void> {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        return null;
    }

    @Override
    protected void apply(Void unused, ResourceManager resourceManager, ProfilerFiller profiler) {
        SkinTextureManager.clearTexturePathCaches();
        LOGGER.debug("Cleared legacy trainer and ResourceLocation texture caches on resource reload");
    }
}
