// Stand-in for NeoForge's PacketDistributor: sends mod payloads to one player, to the players tracking an entity, to everyone, or (from the client) to the server.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private static volatile Consumer<CustomPacketPayload> clientConnection;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) player.connection.send(toClient(p));
    }

    /** To the players whose clients track the entity (every other player in its level), not the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalStateException("Cannot send clientbound payloads on the client");
        CustomPacketPayload[] list = all(payload, payloads);
        for (ServerPlayer player : level.players()) {
            if (player == entity) continue;
            for (CustomPacketPayload p : list) player.connection.send(toClient(p));
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send clientbound payloads with no server running");
        CustomPacketPayload[] list = all(payload, payloads);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (CustomPacketPayload p : list) player.connection.send(toClient(p));
        }
    }

    /** From the client: to the server, over the client's connection. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Consumer<CustomPacketPayload> connection = clientConnection;
        if (connection == null) throw new IllegalStateException("Cannot send serverbound payloads: no client connection");
        for (CustomPacketPayload p : all(payload, payloads)) {
            NetworkRegistry.checkPacket(p, NetworkRegistry.Flow.TO_SERVER);
            connection.accept(p);
        }
    }

    /** Loader side: where the client's serverbound payloads go (null: the client is not connected). */
    public static void setClientConnection(Consumer<CustomPacketPayload> connection) { clientConnection = connection; }

    private static ClientboundCustomPayloadPacket toClient(CustomPacketPayload payload) {
        NetworkRegistry.checkPacket(payload, NetworkRegistry.Flow.TO_CLIENT);
        return new ClientboundCustomPayloadPacket(payload);
    }

    private static CustomPacketPayload[] all(CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        CustomPacketPayload[] list = new CustomPacketPayload[payloads.length + 1];
        list[0] = payload;
        System.arraycopy(payloads, 0, list, 1, payloads.length);
        return list;
    }
}
