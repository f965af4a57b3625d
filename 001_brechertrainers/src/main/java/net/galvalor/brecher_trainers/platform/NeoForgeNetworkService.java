/*
 * Implements INetworkService for NeoForge by passing each payload straight to the matching static
 * PacketDistributor method. It adds no state, queuing or filtering of its own.
 */
package net.galvalor.brecher_trainers.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

public class NeoForgeNetworkService implements INetworkService {

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntity(entity, payload);
    }

    @Override
    public void sendToAllPlayers(MinecraftServer server, CustomPacketPayload payload) {
        // PacketDistributor.sendToAllPlayers takes no server argument, so the server parameter
        // plays no part in choosing the recipients here.
        PacketDistributor.sendToAllPlayers(payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
