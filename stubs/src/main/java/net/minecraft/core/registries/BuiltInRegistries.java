// Stand-in for Minecraft's BuiltInRegistries: the game's static registries, filled as classes register into them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    /** The registry of registries, by registry id. */
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), null);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, () -> Items.AIR);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, () -> net.minecraft.world.level.block.Blocks.AIR);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU, null);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB, null);

    static {
        // In the game's order: blocks before the items and block entity types built from them.
        for (Registry<?> registry : java.util.List.<Registry<?>>of(BLOCK, ENTITY_TYPE, ITEM, BLOCK_ENTITY_TYPE, MENU, DATA_COMPONENT_TYPE, CREATIVE_MODE_TAB)) {
            REGISTRY.registerValue(registry.key().location(), registry);
        }
        // The vanilla entries register as soon as a registry is first used, as the game's bootstrap does.
        Items.AIR.asItem();
        net.minecraft.core.component.DataComponents.CUSTOM_DATA.codec();
    }
}
