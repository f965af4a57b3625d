/*
 * Declares the packet-sending operations that common code uses: to one player, to the players
 * tracking an entity, to every player on a server, and from the client to the server.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface INetworkService {
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload);

    void sendToAllPlayers(MinecraftServer server, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);
}
