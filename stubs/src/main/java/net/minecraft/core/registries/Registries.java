// Stand-in for Minecraft's Registries: the keys of the registries the mod touches.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Registries {
    private Registries() {
    }

    public static final ResourceKey<Registry<Item>> ITEM = key("item");

    static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(name));
    }
}
