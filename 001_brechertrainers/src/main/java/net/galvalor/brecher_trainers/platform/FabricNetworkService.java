/*
 * Sends custom payloads through Fabric networking, either to one player, to each player tracking
 * an entity, to every player online, or from the client to the server.
 */
package net.galvalor.brecher_trainers.platform;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

public class FabricNetworkService implements INetworkService {
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        // Each tracking player is sent the same payload object in its own call, so an entity that
        // nobody tracks sends nothing.
        for (ServerPlayer player : PlayerLookup.tracking(entity)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    @Override
    public void sendToAllPlayers(MinecraftServer server, CustomPacketPayload payload) {
        // Players are enumerated from the given server at call time, so players who join later do
        // not receive this payload.
        for (ServerPlayer player : PlayerLookup.all(server)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Client-only networking calls go through a separate helper class rather than being made
        // here.
        FabricClientNetworkHelper.send(payload);
    }
}
