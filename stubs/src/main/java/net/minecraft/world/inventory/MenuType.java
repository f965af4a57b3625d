// Stand-in for Minecraft's MenuType: a factory for the client-side copy of a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> implements net.neoforged.neoforge.common.extensions.IMenuTypeExtension<T> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int containerId, Inventory playerInventory) { return constructor.create(containerId, playerInventory); }

    /** NeoForge's extension: a factory that reads extra data gets it; any other ignores it. */
    @Override
    public T create(int containerId, Inventory playerInventory, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory) return factory.create(containerId, playerInventory, extraData);
        return create(containerId, playerInventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory);
    }
}
