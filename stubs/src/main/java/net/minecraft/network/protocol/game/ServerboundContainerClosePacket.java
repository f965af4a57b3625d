// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed the menu it had open.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl handler) { handler.handleContainerClose(this); }

    public int getContainerId() { return containerId; }
}
