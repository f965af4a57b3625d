/*
 * Gives the inherited guide book loader a fixed identifier so Fabric's resource reload system can
 * register it as an identifiable listener under the brecher_trainers namespace.
 */
package net.galvalor.brecher_trainers.book;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.ResourceLocation;

/**
 * Resource reload listener for guide book content on Fabric.
 */
public final class FabricGuideBookLoader extends GuideBookLoader implements IdentifiableResourceReloadListener {

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "guide_book_content");

    @Override
    public ResourceLocation getFabricId() {
        return ID;
    }
}
