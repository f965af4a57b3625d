package net.galvalor.brecher_trainers.book;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_2960;

/**
 * Resource reload listener for guide book content on Fabric.
 */
public final class FabricGuideBookLoader extends GuideBookLoader implements IdentifiableResourceReloadListener {

    /**
     * Fabric identifies this reload listener by this ID, so it must stay unique among listeners.
     */
    private static final class_2960 ID =
            class_2960.method_60655("brecher_trainers", "guide_book_content");

    @Override
    public class_2960 getFabricId() {
        return ID;
    }
}
