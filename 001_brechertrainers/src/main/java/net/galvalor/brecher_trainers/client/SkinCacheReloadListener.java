package net.galvalor.brecher_trainers.client;

import com.mojang.logging.LogUtils;

import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;

import org.slf4j.Logger;

/**
 * On resource reload, clears the skin texture path caches.
 */
public class SkinCacheReloadListener extends class_4080<Void> {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected Void method_18789(class_3300 resourceManager, class_3695 profiler) {
        return null;
    }

    @Override
    protected void method_18788(Void unused, class_3300 resourceManager, class_3695 profiler) {
        SkinTextureManager.clearTexturePathCaches();
        LOGGER.debug("Cleared legacy trainer and ResourceLocation texture caches on resource reload");
    }
}
