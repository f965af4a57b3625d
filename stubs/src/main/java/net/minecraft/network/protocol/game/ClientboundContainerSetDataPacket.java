// Stand-in for Minecraft's ClientboundContainerSetDataPacket: one changed data slot (an int) of an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int getContainerId, int getId, int getValue) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleContainerSetData(this); }
}
