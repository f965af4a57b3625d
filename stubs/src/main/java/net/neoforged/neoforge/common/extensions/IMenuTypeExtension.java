// Stand-in for NeoForge's IMenuTypeExtension: menu types whose client copy is built from extra data sent by the server.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) { return new MenuType<>(factory); }

    /** The client side of an open request: the menu built from the server's extra data. */
    T create(int windowId, Inventory playerInv, RegistryFriendlyByteBuf extraData);
}
