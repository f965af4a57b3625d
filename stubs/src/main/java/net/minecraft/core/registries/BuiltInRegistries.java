// Stand-in for Minecraft's BuiltInRegistries: the game's static registries, filled as classes register into them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, () -> Items.AIR);

    static {
        // The vanilla entries register as soon as a registry is first used, as the game's bootstrap does.
        Items.AIR.asItem();
    }
}
