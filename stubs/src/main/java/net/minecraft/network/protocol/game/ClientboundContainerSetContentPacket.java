// Stand-in for Minecraft's ClientboundContainerSetContentPacket: every slot of an open menu (and the carried stack), sent when the menu starts syncing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public record ClientboundContainerSetContentPacket(int getContainerId, int getStateId, List<ItemStack> getItems, ItemStack getCarriedItem)
    implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleContainerContent(this); }
}
