// Stand-in for Minecraft's ClientboundEntityEventPacket: an event of one entity (by id) sent to clients, such as the player's own permission level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundEntityEventPacket(int entityId, byte getEventId) implements Packet<ClientGamePacketListener> {
    public ClientboundEntityEventPacket(Entity entity, byte eventId) { this(entity.getId(), eventId); }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleEntityEvent(this); }
}
