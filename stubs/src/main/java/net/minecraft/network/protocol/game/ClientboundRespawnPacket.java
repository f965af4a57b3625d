// Stand-in for Minecraft's ClientboundRespawnPacket: the player is now in another level (a dimension change); the client's level is replaced by that one's.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundRespawnPacket(ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleRespawn(this); }
}
