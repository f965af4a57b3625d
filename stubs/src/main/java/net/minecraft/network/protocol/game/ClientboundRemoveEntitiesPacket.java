// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: entities the player's client no longer sees (gone, or out of its level).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.List;

public record ClientboundRemoveEntitiesPacket(List<Integer> entityIds) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleRemoveEntities(this); }
}
